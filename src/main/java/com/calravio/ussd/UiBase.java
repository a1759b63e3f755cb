/*
 * Declares an empty abstract base class with no members.
 */
package com.calravio.ussd;

public abstract class UiBase{
}
