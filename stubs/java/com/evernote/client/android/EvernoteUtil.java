package com.evernote.client.android;

import com.evernote.edam.type.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stands in for the Evernote Android SDK 1.1's EvernoteUtil: a resource's MD5 hash and its ENML media tag. */
public final class EvernoteUtil {
	private EvernoteUtil() { }

	public static byte[] hash(InputStream in) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				digest.update(buffer, 0, n);
			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String createEnMediaTag(Resource resource) {
		StringBuilder hex = new StringBuilder();
		for (byte b : resource.getData().getBodyHash())
			hex.append(String.format("%02x", b & 0xff));
		return "<en-media hash=\"" + hex + "\" type=\"" + resource.getMime() + "\"/>";
	}
}
