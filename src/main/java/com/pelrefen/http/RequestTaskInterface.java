/*
 * Callback that receives a request's response text once the background request finishes.
 */
package com.pelrefen.http;

public interface RequestTaskInterface {
	public abstract void postExecute(String Result);
}
