package com.ixderex.java;

/**
 * The SDK's own name for java.util.HashMap.
 */
public class HashMap<K, V> extends java.util.HashMap<K, V> {
}
