/*
 * Declares one no-argument dispose() method for implementing classes.
 */
package com.lordavo.guide.widget;

public interface IDisposable {
	void dispose();
}
