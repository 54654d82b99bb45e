/*
 * Converts between Java objects and JSON through two shared Gson instances. plainGson maps all
 * fields, while exposeGson maps only fields marked with Gson's @Expose annotation. toJsonTree,
 * toExposedJson and fromExposedJson use exposeGson, and the other conversions use plainGson. A
 * tree from toJsonTree read back with fromJsonElement therefore leaves unexposed fields at their
 * defaults. parseItems splits a JSON array and passes each element's text to a parser supplied by
 * the caller.
 */
package cn.zensaro.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import cn.zensaro.common.log.Logger;

public final class JsonUtils {
	
	private static final String[] strings = {
            decode(""), decode(""),
            };
	
	/**
	 * Gson instances are thread-safe, so one static instance of each configuration is shared by
	 * all calls.
	 */
	private static Gson plainGson;
	
	private static Gson exposeGson;
	
	static {
		plainGson = new GsonBuilder().create();
		exposeGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	}
	
	public static JsonElement toJsonTree( Object src) {
		return exposeGson.toJsonTree(src);
	}
	
	public static <T> T fromJsonElement( JsonElement json,  TypeToken<T> token) {
		return plainGson.fromJson(json, token.getType());
	}
	
	public static <T> T fromJsonElement( JsonElement json,  Class<T> clz) {
		return plainGson.fromJson(json, clz);
	}
	
	public static <T> T fromJson( String json,  TypeToken<T> token) {
		return plainGson.fromJson(json, token.getType());
	}
	
	public static <T> T fromJson( String json,  Class<T> clz) {
		return plainGson.fromJson(json, clz);
	}
	
	public interface JsonItemParser<T> {
		
		 T fromJson( String json);
	}
	
	/**
	 * All or nothing: returns null if raw is not a JSON array, if the parser returns null for any
	 * element, or if any exception is thrown. A partial list is never returned, and an empty array
	 * gives an empty list.
	 */
	public static <T> Collection<T> parseItems( String raw,  JsonItemParser<T> parser) {
		Collection<T> items = null;
		try {
			JsonArray jsonArray = fromJson(raw, JsonArray.class);
			if (jsonArray == null)
				return null;
			items = new ArrayList<T>();
			for ( JsonElement element : jsonArray) {
				 // Each element is serialized back to text so that the parser works on strings,
				 // not on Gson trees.
				 T item = parser.fromJson(element.toString());
				if (item == null) {
					return null;
				} else {
					items.add(item);
				}
			}
			return items;
		} catch ( Exception e) {
			Logger.error(strings[1], strings[0] + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	public static Map<String, String> parseStringMap( String src) throws JsonSyntaxException {
		// The anonymous TypeToken subclass keeps the generic Map<String, String> type at runtime
		// for Gson.
		return plainGson.fromJson(src, new TypeToken<Map<String, String>>(){}.getType());
	}
	
	public static <T> T fromExposedJson( String body,  TypeToken<T> token) {
		return exposeGson.fromJson(body, token.getType());
	}
	
	public static <T> T fromExposedJson( String body,  Class<T> clz) {
		return exposeGson.fromJson(body, clz);
	}
	
	public static String toExposedJson( Object src) {
		return exposeGson.toJson(src);
	}

	public static String toJson( Object src) {
		return plainGson.toJson(src);
	}

	/** Decodes an obfuscated string constant. */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys picked by its position modulo 5, and the
		// result is interned.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 45;
					break;
				default:
					key = 16;
					break;
			}
			chars[index] = (char) (key ^ chars[index]);
		}
		return new String(chars).intern();
	}
}
