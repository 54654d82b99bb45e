/*
 * Pairs a raw JSON body with its content type; instances come only from the static fromJson
 * factory, since the constructor is private.
 */
package cn.jpush.im.android.api.content;

import com.google.gson.JsonElement;

import cn.jpush.im.android.api.enums.ContentType;

public class MessageContent {
	private JsonElement body;
	private ContentType contentType;

	private MessageContent(JsonElement body, ContentType contentType) {
		this.body = body;
		this.contentType = contentType;
	}

	/**
	 * Stores both arguments as given: neither is checked, so a null body or type is kept.
	 */
	public static MessageContent fromJson(JsonElement body, ContentType type) {
		return new MessageContent(body, type);
	}

	public ContentType getContentType() {
		return contentType;
	}

	public JsonElement getBody() {
		return body;
	}

	// media contents are fetched as soon as they are received
	public boolean needAutoDownloadWhenRecv() {
		// Text, custom, unknown and a null type all return false here.
		return contentType == ContentType.image || contentType == ContentType.voice;
	}
}
