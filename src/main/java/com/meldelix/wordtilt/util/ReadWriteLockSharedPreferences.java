/*
 * Wraps a SharedPreferences and gives it a fair read/write lock. Every SharedPreferences method
 * passes straight to the wrapped object without taking that lock. The lock is only handed out
 * through getReadLock and getWriteLock, so callers guard their own reads and edits with it.
 */
package com.meldelix.wordtilt.util;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReadWriteLockSharedPreferences implements SharedPreferences {

	private final SharedPreferences mSharedPreferences;
	/**
	 * Uses fair ordering, so waiting threads get the lock roughly in the order they arrived, and a
	 * steady stream of readers cannot hold off a writer.
	 */
	private final ReadWriteLock mReadWriteLock = new ReentrantReadWriteLock(true);
	
	public ReadWriteLockSharedPreferences(final SharedPreferences pSharedPreferences) {
		this.mSharedPreferences = pSharedPreferences;
	}
	
	/**
	 * Returns the same read lock on every call. The caller must lock and unlock it, because no
	 * method of this class does.
	 */
	public Lock getReadLock() {
		return this.mReadWriteLock.readLock();
	}
	
	public Lock getWriteLock() {
		return this.mReadWriteLock.writeLock();
	}
	
	/*
	 * SharedPreferences
	 */
	
	@Override
	public boolean contains(final String pKey) {
		return this.mSharedPreferences.contains(pKey);
	}

	@Override
	public Editor edit() {
		// The editor comes straight from the wrapped preferences, so commits made through it take
		// no lock here. Callers that rely on getReadLock should hold getWriteLock around edit and
		// commit.
		return this.mSharedPreferences.edit();
	}

	@Override
	public Map<String, ?> getAll() {
		return this.mSharedPreferences.getAll();
	}

	@Override
	public boolean getBoolean(final String pKey, final boolean pDefValue) {
		return this.mSharedPreferences.getBoolean(pKey, pDefValue);
	}

	@Override
	public float getFloat(final String pKey, final float pDefValue) {
		return this.mSharedPreferences.getFloat(pKey, pDefValue);
	}

	@Override
	public int getInt(final String pKey, final int pDefValue) {
		return this.mSharedPreferences.getInt(pKey, pDefValue);
	}

	@Override
	public long getLong(final String pKey, final long pDefValue) {
		return this.mSharedPreferences.getLong(pKey, pDefValue);
	}

	@Override
	public String getString(final String pKey, final String pDefValue) {
		return this.mSharedPreferences.getString(pKey, pDefValue);
	}
	
	@Override
	public Set<String> getStringSet(final String pKey, final Set<String> pDefValue) {
		return this.mSharedPreferences.getStringSet(pKey, pDefValue);
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener pOnSharedPreferenceChangeListener) {
		this.mSharedPreferences.registerOnSharedPreferenceChangeListener(pOnSharedPreferenceChangeListener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener pOnSharedPreferenceChangeListener) {
		this.mSharedPreferences.unregisterOnSharedPreferenceChangeListener(pOnSharedPreferenceChangeListener);
	}

	
}
