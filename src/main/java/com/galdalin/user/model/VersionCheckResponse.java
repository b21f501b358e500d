/*
 * Holds version, url and message strings; it lacks the DefaultResponse status checks.
 */
package com.galdalin.user.model;

public class VersionCheckResponse {
	public String version;
	public String url;
	public String message;

}
