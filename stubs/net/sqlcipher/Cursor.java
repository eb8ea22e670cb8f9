package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (not available here: its native library is built
 * for Android and can't load on the JVM). It is the platform cursor under SQLCipher's name.
 */
public interface Cursor extends android.database.Cursor {
}
