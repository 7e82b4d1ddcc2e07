/*
 * Groups string keys, resource locations, numeric limits and log-message patterns into nested
 * holder classes, none of which can be instantiated. Most values are plain literals. A few are
 * built from others when the class initialises: CUSTOM_VOCABULARY_URI comes from its relative
 * name, and each Pattern in Context is compiled from the message string beside it, so editing a
 * message also changes what its pattern matches. Where a message format holds a %s, its pattern
 * captures that value as group 1. All members are static final and Pattern objects are immutable,
 * so any thread can share these values.
 */
package com.jaldeza.context;

import java.util.regex.Pattern;

/**
 * Place for common constants.
 */
public final class Constants
{

    /**
     * Properties constants.
     */
    public static final class Property
    {

        /**
         * A colon-separated key in the same prefix:name form as IMPORT_IDS, META_FINAL and the
         * other repository: keys in Context.
         */
        public static final String META_DATA_SOURCE_VOCAB_KEY = "translation:vocabulary";

        private Property()
        {
            // hide constructor (Utility Class pattern)
        }

    }

    /**
     * Engine application default properties.
     */
    public static final class Default
    {

        public static final String COMMONS_CONFIG_FILE = "cwd_engine_commons_conf.xml";

        public static final String CUSTOM_CONFIG_FILE = "cwd_engine_conf.xml";

        /**
         * The three system URIs carry the classpath: prefix and point into one package directory,
         * so their XML files must ship as resources there; moving that directory means editing all
         * three.
         */
        public static final String SYSTEM_REPOSITORY_INITIALISATION_URI =
                "classpath:com/jaldeza/context/engine/repository/config/initialisation.xml";

        public static final String SYSTEM_BUCKETS_URI =
                "classpath:com/jaldeza/context/engine/repository/config/buckets.xml";

        public static final String SYSTEM_VOCABULARY_URI =
                "classpath:com/jaldeza/context/engine/repository/config/vocabulary.xml";

        public static final String CUSTOM_VOCABULARY_RELATIVE_URI = "cwd_engine_vocabulary_conf.xml";

        /**
         * Built by concatenation, so it always equals "classpath:" followed by
         * CUSTOM_VOCABULARY_RELATIVE_URI; changing the relative name updates both.
         */
        public static final String CUSTOM_VOCABULARY_URI = "classpath:" + CUSTOM_VOCABULARY_RELATIVE_URI;

        public static final String REPOSITORY_DIRECTORY = "../repository";

        public static final int SAMPLING_INTERVAL = 10;

        /**
         * MIN_EXPRESSION_TRUST and MAX_EXPRESSION_TRUST bound a range from 0 to 100, and
         * DISCOVER_TRUST (85) lies inside it.
         */
        public static final int MIN_EXPRESSION_TRUST = 0;

        public static final int MAX_EXPRESSION_TRUST = 100;

        public static final int DISCOVER_TRUST = 85;

        /**
         * No unit is attached to the two timeouts; the read timeout value is six times the
         * connection timeout value.
         */
        public static final int DEFAULT_CONNECTION_TIME_OUT = 10000;

        public static final int DEFAULT_READ_TIME_OUT = 60000;

        /**
         * Held as a charset name rather than a Charset object, so callers that need a Charset must
         * look it up by name; UTF-8 is one of the charsets every Java platform must support.
         */
        public static final String DEFAULT_ENCODING = "UTF-8";

        private Default()
        {
            // hide constructor (Utility Class pattern)
        }

    }

    /**
     * HTTP headers.
     */
    public static final class Http
    {

        public static final String HEADER_BUILD_ID = "X-Context-Build-Id";

        public static final String HEADER_REPOSITORY_RELEASE_ID = "X-Context-Repository-Release";

        /**
         * HTTP header names compare without regard to case, so this lowercase spelling is not told
         * apart from other headers by case alone.
         */
        @Deprecated
        public static final String HEADER_SERVICE_BUILD_ID = "x-context-service-build-id";

        private Http()
        {
            // hide constructor (Utility Class pattern)
        }

    }

    /**
     * Commonly used naming conventions throughout the codebase.
     */
    public static final class Naming
    {

        /**
         * Naming conventions for vocabulary.
         */
        public static final class Vocabulary
        {

            /**
             * A single dot; passed to String.split it must be quoted, because an unquoted "." in a
             * regular expression matches any character.
             */
            public static final String PROPERTY_NAME_DELIMITER = ".";

            private Vocabulary()
            {
                // hide constructor (Utility Class pattern)
            }

        }

        private Naming()
        {
            // hide constructor (Utility Class pattern)
        }

    }

    /**
     * Persistence related constants.
     */
    public static final class Persistence
    {

        /**
         * Each length is a separate literal, so changing one does not change another;
         * EXPRESSION_LENGTH equals NAME_LENGTH (50) only by value.
         */
        public static final int BUILD_ID_LENGTH = 8;

        public static final int ID_LENGTH = 32;

        public static final int NAME_LENGTH = 50;

        public static final int VALUE_LENGTH = 125;

        public static final int SHORT_TEXT_LENGTH = 255;

        public static final int LABEL_LENGTH = 512;

        public static final int EXPRESSION_LENGTH = 50;

        private Persistence()
        {
            // hide constructor (Utility Class pattern)
        }

    }

    /**
     * Context candidate from engine.
     */
    public static final class Context
    {

        /**
         * Dotted names such as this one and the colon-prefixed names such as IMPORT_IDS are two
         * distinct key forms in this class.
         */
        public static final String REPOSITORY_SOURCE_LOCATION = "update.directory";

        public static final String UPDATE_FILTER_LOCATION = "update.filters.directory";

        public static final String IMPORT_IDS = "repository:importIds";

        public static final String META_FINAL = "repository:final";

        public static final String META_MERGED_INTO_EXISTING = "repository:mergedIntoExisting";

        public static final String META_IMPORT_URI = "repository:importUri";

        public static final String REPOSITORY_LOCATION = "repository.location";

        public static final String REPOSITORY_READ_ONLY = "repository.readOnly";

        public static final String REPOSITORY_TYPE = "repository.type";

        /**
         * MINIMUM_TRUST (0) and MAXIMUM_TRUST (100) bound the trust values in this class, with
         * AVERAGE_TRUST (50), HIGH_TRUST (80) and CONTEXT_EVIDENCE_PRESET_TRUST (90) falling
         * between them.
         */
        public static final int MINIMUM_TRUST = 0;

        public static final int NOT_SET_TRUST_LEVEL = 5;

        public static final int CONTEXT_EVIDENCE_PRESET_TRUST = 90;

        public static final int DEFAULT_TRUST_LEVEL = 2;

        public static final int JUST_INHERITANCE_TRUST_LEVEL = 1;

        public static final String IGNORE_IDENTIFIERS_ON_MERGE = "ignoreIdentifiersOnMerge";

        public static final int AVERAGE_TRUST = 50;

        public static final int HIGH_TRUST = 80;

        public static final int MAXIMUM_TRUST = 100;

        public static final String SOURCE_BUILD_ID = "source.buildId";

        /**
         * Ends with '|', which means alternation in a regular expression, so it must go through
         * Pattern.quote before it appears in any pattern.
         */
        public static final String VARIANT_IMPORT_ID_START = "importId|";

        /**
         * -1 serves as the not-set marker, so a genuine value of -1 cannot be told apart from an
         * unset one.
         */
        public static final int INTEGER_VALUE_NOT_SET = -1;

        public static final String START_NON_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE =
                "Before - trie select (non levenstein)";

        /**
         * Pattern.quote makes the whole message match literally, so any characters later added to
         * the message can never act as regex syntax.
         */
        public static final Pattern START_NON_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE_PATTERN =
                Pattern.compile(Pattern.quote(START_NON_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE));

        public static final String END_NON_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE =
                "After - trie select (non levenstein)";

        public static final Pattern END_NON_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE_PATTERN =
                Pattern.compile(Pattern.quote(END_NON_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE));

        public static final String START_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE =
                "Before - trie select with levenstein distance";

        /**
         * Compiled without Pattern.quote; this works only because the message has no regex
         * metacharacters. If the text gains one such as '(' or '.', the pattern's meaning changes
         * unless it is quoted like the non-levenstein pair above.
         */
        public static final Pattern START_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE_PATTERN =
                Pattern.compile(START_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE);

        public static final String END_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE =
                "After - trie select with levenstein distance";

        public static final Pattern END_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE_PATTERN =
                Pattern.compile(END_LEVENSTEIN_TRIE_SELECT_CONTEXT_MAP_MESSAGE);

        public static final String START_GET_CONTEXT_MAP_MESSAGE =
                "Before - getting flattened context map for ID \"%s\"";

        /**
         * The format puts "(.*)" where %s stood, giving the pattern: Before - getting flattened
         * context map for ID "(.*)". For the text ...for ID "abc", group 1 is abc. The quantifier
         * is greedy, so when the ID itself holds quotes, group 1 runs up to the last quote.
         */
        public static final Pattern START_GET_CONTEXT_MAP_MESSAGE_PATTERN =
                Pattern.compile(String.format(START_GET_CONTEXT_MAP_MESSAGE, "(.*)"));

        public static final String END_GET_CONTEXT_MAP_MESSAGE =
                "After - getting flattened context map for ID \"%s\"";

        public static final Pattern END_GET_CONTEXT_MAP_MESSAGE_PATTERN =
                Pattern.compile(String.format(END_GET_CONTEXT_MAP_MESSAGE, "(.*)"));

        public static final String START_BUCKET_MESSAGE = "> Start bucket \"%s\"";

        /**
         * The leading '>' here and '<' in the end pattern are plain characters in a regex. For >
         * Start bucket "b1", group 1 is b1.
         */
        public static final Pattern START_BUCKET_MESSAGE_PATTERN = Pattern.compile(String.format(START_BUCKET_MESSAGE, "(.*)"));

        public static final String END_BUCKET_MESSAGE = "< End bucket \"%s\"";

        public static final Pattern END_BUCKET_MESSAGE_PATTERN = Pattern.compile(String.format(END_BUCKET_MESSAGE, "(.*)"));

        public static final String CONTEXT_MAP_ID_MESSAGE = "context map {%s}";

        /**
         * The braces are escaped after formatting because '{' opens a repetition count in a regex.
         * The format inserts "(.*)", which has no braces, so only the two literal braces are
         * changed. This gives context map \{(.*)\}, and for context map {abc} group 1 is abc.
         */
        public static final Pattern CONTEXT_MAP_ID_MESSAGE_PATTERN =
            Pattern.compile(String.format(CONTEXT_MAP_ID_MESSAGE, "(.*)").replace("{", "\\{").replace("}", "\\}"));

        private Context()
        {
            // hide constructor (Utility Class pattern)
        }

    }

    /**
     * Levenstein distance constants.
     */
    public static final class LevensteinDistance
    {

        /**
         * Levenshtein distances are never negative, so ACCEPTABLE_DISTANCE_NOT_SET (-1) cannot
         * clash with a real distance such as DEFAULT_ACCEPTABLE_DISTANCE (30).
         */
        public static final int DEFAULT_ACCEPTABLE_DISTANCE = 30;

        public static final int ACCEPTABLE_DISTANCE_NOT_SET = -1;

        public static final int MAX_NOT_FOUND_BETTER_COUNT = 40;

        private LevensteinDistance()
        {
            // hide constructor (Utility Class pattern)
        }

    }

    /**
     * Evidence name constants.
     */
    public static final class Evidence
    {

        public static final class EvidenceName
        {

            public static final String COOKIE = "cookie";

            /**
             * All names are lowercase, and "user-agent" and "cookie" are the HTTP header names
             * written in lowercase.
             */
            public static final String USER_AGENT = "user-agent";

            public static final String ADF_URI = "adf-uri";

            private EvidenceName()
            {
                // hide constructor (Utility Class pattern)
            }

        }

        /**
         * Constants for evidence origin.
         */
        public static final class Origin
        {

            /**
             * Three origin values, one of which, "context", repeats a word that also appears in
             * the package name.
             */
            public static final String HTTP = "http";

            public static final String ADF = "adf";

            public static final String CONTEXT = "context";

            private Origin()
            {
                // hide constructor (Utility Class pattern)
            }

        }

        private Evidence()
        {
            // hide constructor (Utility Class pattern)
        }

    }

    public static final class Translation
    {
        /**
         * A dotted configuration path of the same form as the dotted keys in Context.
         */
        public static final String CONFIGURATION_ENTRY_LOCATION = "resolvers.translation.translators";

        private Translation()
        {
            // hide constructor (Utility Class pattern)
        }

    }

    private Constants()
    {
        // hide constructor (Utility Class pattern)
    }


}
