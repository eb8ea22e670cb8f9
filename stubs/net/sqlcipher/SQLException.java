package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (not available here: its native library is
 * built for Android and can't load on the JVM). It is the platform SQLException under SQLCipher's
 * name.
 */
public class SQLException extends android.database.SQLException {
}
