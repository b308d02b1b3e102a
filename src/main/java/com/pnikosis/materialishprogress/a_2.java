/*
 * Declares an empty final class with no declared fields, methods or constructors.
 */
package com.pnikosis.materialishprogress;

public final class a_2 {
}
