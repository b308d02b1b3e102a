/*
 * Declares a final class with no members beyond Java's implicit public constructor.
 */
package io.bugtags.ui;

public final class EmptyResourceHolder {

}
