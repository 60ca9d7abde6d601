/*
 * Declares an empty public Base64 class with no fields or methods.
 */
package com.pelroria.im;

public class Base64
{
}
