/*
 * Declares an empty public class with no fields or methods.
 */
package com.garvovik.platform;

public class Yaloe
{
}
