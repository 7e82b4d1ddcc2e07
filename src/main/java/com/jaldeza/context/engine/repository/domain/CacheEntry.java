/*
 * Keeps a Java-serialized object as a LOB row in CONTEXT_CACHE_ENTRY, together with a class name
 * and the creation time. toObject turns the bytes back into an object with ObjectInputStream.
 */
package com.jaldeza.context.engine.repository.domain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "CONTEXT_CACHE_ENTRY")
public class CacheEntry {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	@Column(nullable = false)
	private Date date;

	@Column(length = 512, nullable = false)
	private String className;

	@Column(nullable = false)
	@Lob
	private byte[] bytes;

	public CacheEntry() {
	}

	public CacheEntry(final String className, final byte[] bytes) {
		this.date = new Date();
		this.className = className;
		// Copies the array, so later changes to the caller's array do not alter the entry. A null
		// array throws NullPointerException.
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes;
	}

	public Date getDate() {
		return date;
	}

	public String getClassName() {
		return className;
	}

	public long getId() {
		return id;
	}

	/**
	 * The class argument only types the result and names the target in the error message. The cast
	 * is unchecked, so a wrong type shows up as ClassCastException where the caller assigns the
	 * result. A missing class becomes IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	public <T> T toObject(final Class<T> clazz) throws IOException {
		try {
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (final ClassNotFoundException e) {
			throw new IllegalStateException("Cannot serialize cache entry to " + clazz.getName(), e);
		}
	}

}
