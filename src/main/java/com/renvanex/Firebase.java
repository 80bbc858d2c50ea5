/*
 * Declares an empty Firebase class with no fields or methods.
 */
package com.renvanex;

public class Firebase {
}
