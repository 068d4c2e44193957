/*
 * Declares an empty public class in this package, holding no fields or methods.
 */
package com.ObnoNia.Manager;

public class KBDialog{
}
