/*
 * Declares an empty public class here, with no fields, constructors or methods.
 */
package com.ObnoNia.Manager;

public class KBInputListener {
}
