/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalbeza.mprms.lib;

public class FrameInfo
{
}
