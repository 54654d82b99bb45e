/*
 * Represents a chat message. The @Expose fields carry JSON names such as target_id and msg_body.
 * The rest, such as status, direction, parsed content and receipt counts, have no JSON names and
 * are left out whenever Gson is set to require @Expose. createTime comes from Message.
 */
package cn.zensaro.biz.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;

public class ChatMessage extends Message {
	/**
	 * version, contentJson, fromID and fromName have no setters, so only JSON deserialization
	 * fills them.
	 */
	@Expose
	@SerializedName("version")
	private int version;
	/**
	 * Gson maps enum values by constant name, so "single" in JSON becomes ConversationType.single.
	 */
	@Expose
	@SerializedName("target_type")
	private ConversationType targetType;
	@Expose
	@SerializedName("target_id")
	private String targetID;
	@Expose
	@SerializedName("target_name")
	private String targetName;
	@Expose
	@SerializedName("target_appkey")
	private String targetAppKey;
	@Expose
	@SerializedName("from_id")
	private String fromID;
	@Expose
	@SerializedName("from_name")
	private String fromName;
	@Expose
	@SerializedName("from_appkey")
	private String fromAppKey;
	/**
	 * The msg_type string is kept apart from the contentType enum, and nothing in this class keeps
	 * the two in step.
	 */
	@Expose
	@SerializedName("msg_type")
	private String contentTypeName;
	/**
	 * The body stays an untyped JsonElement, which MessageContent.fromJson can wrap together with
	 * a ContentType.
	 */
	@Expose
	@SerializedName("msg_body")
	private JsonElement contentJson;

	/**
	 * A boxed Long, so it stays null until a server id is set.
	 */
	private Long serverMessageId;
	private ContentType contentType;
	private MessageContent content;
	private MessageDirect direct;
	private MessageStatus status;
	/**
	 * Null until setOptions is called.
	 */
	private MessageSendingOptions options;
	private int unreceiptCnt;
	private long unreceiptMtime;
	/**
	 * Typed as Object, so callers must cast it themselves.
	 */
	private Object targetInfo;
	/**
	 * A public field with no accessor, read and written directly.
	 */
	public String rawJson;

	public int getVersion() {
		return version;
	}

	public ConversationType getTargetType() {
		return targetType;
	}

	public void setTargetType(ConversationType targetType) {
		this.targetType = targetType;
	}

	public String getTargetID() {
		return targetID;
	}

	public void setTargetID(String targetID) {
		this.targetID = targetID;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getTargetAppKey() {
		return targetAppKey;
	}

	public void setTargetAppKey(String targetAppKey) {
		this.targetAppKey = targetAppKey;
	}

	public String getFromID() {
		return fromID;
	}

	public String getFromName() {
		return fromName;
	}

	public String getFromAppKey() {
		return fromAppKey;
	}

	public void setFromAppKey(String fromAppKey) {
		this.fromAppKey = fromAppKey;
	}

	public String getContentTypeName() {
		return contentTypeName;
	}

	public void setContentTypeName(String contentTypeName) {
		this.contentTypeName = contentTypeName;
	}

	public JsonElement getContentJson() {
		return contentJson;
	}

	public Long getServerMessageId() {
		return serverMessageId;
	}

	public void setServerMessageId(Long serverMessageId) {
		this.serverMessageId = serverMessageId;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public MessageContent getContent() {
		return content;
	}

	public void setContent(MessageContent content) {
		this.content = content;
	}

	public MessageDirect getDirect() {
		return direct;
	}

	public void setDirect(MessageDirect direct) {
		this.direct = direct;
	}

	public MessageStatus getStatus() {
		return status;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
	}

	public MessageSendingOptions getOptions() {
		return options;
	}

	public void setOptions(MessageSendingOptions options) {
		this.options = options;
	}

	public int getUnreceiptCnt() {
		return unreceiptCnt;
	}

	/**
	 * The unreceipt count and time are plain values with no checks; a negative count is stored as
	 * given.
	 */
	public void setUnreceiptCnt(int unreceiptCnt) {
		this.unreceiptCnt = unreceiptCnt;
	}

	public long getUnreceiptMtime() {
		return unreceiptMtime;
	}

	public void setUnreceiptMtime(long unreceiptMtime) {
		this.unreceiptMtime = unreceiptMtime;
	}

	public Object getTargetInfo() {
		return targetInfo;
	}

	public void setTargetInfo(Object targetInfo) {
		this.targetInfo = targetInfo;
	}
}
