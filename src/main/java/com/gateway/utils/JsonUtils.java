/*
 * Wraps fastjson for serializing and parsing. When the class loads, it replaces fastjson's
 * process-wide default parser features, date format and serializer features.
 */
package com.gateway.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

public class JsonUtils {
	static
    {
        // These are global static settings, so they apply to every fastjson call in the process,
        // not just this class, but only after JsonUtils has been loaded. Parsing accepts unquoted
        // names, single quotes and extra commas, reads decimals as BigDecimal and ignores unknown
        // fields.
        JSON.DEFAULT_PARSER_FEATURE = 0 | 
            Feature.AutoCloseSource.getMask() | Feature.InternFieldNames.getMask()
                | Feature.UseBigDecimal.getMask() | Feature.AllowUnQuotedFieldNames.getMask()
                | Feature.AllowSingleQuotes.getMask() | Feature.AllowArbitraryCommas.getMask()
                | Feature.SortFeidFastMatch.getMask() | Feature.IgnoreNotMatch.getMask();

        JSON.DEFFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        // Output quotes field names, sorts fields, writes dates with the format above and turns
        // off circular-reference detection.
        JSON.DEFAULT_GENERATE_FEATURE = 0 | SerializerFeature.QuoteFieldNames.getMask()
                | SerializerFeature.SkipTransientField.getMask() | SerializerFeature.WriteEnumUsingToString.getMask()
                | SerializerFeature.SortField.getMask() | SerializerFeature.WriteDateUseDateFormat.getMask()
                | SerializerFeature.DisableCircularReferenceDetect.getMask();
    }
	public static <T> String   Serializer(T obj) {
        return JSON.toJSONString(obj);
    }
    
    public static <T> byte[]   SerializerBytes(T obj) {
        return JSON.toJSONBytes(obj, new SerializerFeature[0]);
    }
    
	public static <T> T  Deserialize(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
    
	public static <T> T  Deserialize(byte[] bytes, Class<T> clazz) {
        return JSON.parseObject(bytes, clazz, new Feature[0]);
    }
    
    public static <T> List<T>  DeserializeList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

}
