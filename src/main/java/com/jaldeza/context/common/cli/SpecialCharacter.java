package com.jaldeza.context.common.cli;

import com.jaldeza.context.common.logging.DependencySafeLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the special characters keyed by a character.
 */
public class SpecialCharacter {

  /** The logger instance. */
  private static final DependencySafeLogger LOG = new DependencySafeLogger(CommandLineInteraction.class);


  /**
   * The character type for a leaf node, null for a non-leaf node.
   */
  private CharacterType type;

  /**
   * The collection child sequences beneath this map.
   */
  private final Map<Integer, SpecialCharacter> sequences = new HashMap<>();

  /**
   * The number of characters to remove on the screen.
   */
  private int visibleCharacters = 1;


  /**
   * Constructor.
   */
  public SpecialCharacter() {
  }

  /**
   * Constructor.
   * 
   * @param type The character type for a leaf node.
   */
  private SpecialCharacter(final CharacterType type) {
    // A node is a leaf when its type is set. The walk in CommandCharacter stops at a leaf even if
    // the node has children.
    this.type = type;
  }

  /**
   * Put the type for the given key. Visible characters is defaulted to 1.
   * 
   * @param i The byte that forms the unicode point of the character.
   * @param typeForSequence The type of the leaf node to be embedded in the sequence.
   */
  public void put(int i, CharacterType typeForSequence) {
    put(i, typeForSequence, 1);
  }

  /**
   * Add a sequence to the map.
   * 
   * @param i The byte that forms the unicode point of the character.
   * @param typeForSequence The type of the leaf node to be embedded in the sequence.
   * @param visibleCharactersForSequence the number of characters to remove on the screen.
   */
  public void put(int i, CharacterType typeForSequence, int visibleCharactersForSequence) {
    // Each put creates a new leaf. Putting the same key again replaces the earlier child, even a
    // branch.
    final SpecialCharacter specialCharacter = new SpecialCharacter(typeForSequence);
    specialCharacter.setVisibleCharacters(visibleCharactersForSequence);
    sequences.put(i, specialCharacter);
  }

  /**
   * Add a specialCharacter which starts a sub sequence. I.e. this is a branch ESC [ would have two branches.
   * 
   * @param i the byte that forms the unicode point of the character.
   * @param sequence the child sequence of characters.
   */
  public void put(int i, SpecialCharacter sequence) {
    // The branch is stored as given, and several parents may point to it.
    sequences.put(i, sequence);
  }

  /**
   * @param i the next character to read.
   * @return the sequence indexed by the given byte.
   */
  public SpecialCharacter get(final int i) {
    // Returns null when there is no child. A char argument widens to int before boxing, so it
    // matches the Integer keys.
    final SpecialCharacter child = sequences.get(i);
    
    if (LOG.isTraceEnabled()) {
      LOG.trace("Sequence for " + i + " is " + child);
    }

    return child;
  }

  /**
   * @return the character type of the leaf node.
   */
  public CharacterType getType() {
    return type;
  }

  /**
   * Set the character type of the leaf node.
   * 
   * @param type the type of character for a leaf node.
   */
  public void setType(CharacterType type) {
    this.type = type;
  }

  /**
   * @return true when this represents a leaf node.
   */
  public boolean hasType() {
    return type != null;
  }

  /**
   * @return the map of sequences under this branch.
   */
  public Map<Integer, SpecialCharacter> getSequences() {
    return sequences;
  }

  /**
   * @return the debug string of the special characters.
   */
  @Override
  public String toString() {
    // Prints the children recursively, so the root gives the whole tree, for example
    // "{65=...}:null".
    return sequences + ":" + type;
  }

  /**
   * @return The number of characters need to remove from the screen for this sequence.
   */
  public int getVisibleCharacters() {
    return visibleCharacters;
  }

  /**
   * Set the number of characters visible on the screen due that make up this sequence.
   * 
   * @param visibleCharacters the number of characters as a number to remove.
   */
  public void setVisibleCharacters(int visibleCharacters) {
    this.visibleCharacters = visibleCharacters;
  }
}
