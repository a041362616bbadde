/*
 * Converts between Java objects and JSON text using org.json. The three toJSON overloads wrap
 * their argument in a JSONObject or JSONArray and return its text, or the text of JSONObject.NULL
 * for null. Which overload runs depends on the argument's compile-time type, so a Map held in an
 * Object variable takes the bean path. toJava parses the text into a JSONObject and passes it to
 * toJavaObject, which matches keys to setters and hands each value to setJavaObjectProperty. That
 * method dispatches on the setter's type, sending arrays to toJavaArray and nested com.zalneria
 * types back into toJavaObject, so nested JSON is handled by recursion.
 */
package com.zalneria.common.support.json;

import com.zalneria.common.BeanUtils;
import com.zalneria.common.ReflectUtils;
import com.zalneria.common.TypeConverter;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供对象与JSON格式字符串之间的转换
 * <p>由json转换为java对象时，对java类中的属性类型处理如下：
 * <ul>
 * <li>基本类型及java.lang包下的类型，直接进行类型转换，见私有方法setJavaObjectProperty(...)；</li>
 * <li>数组类型，由私有方法toJavaArray(...)处理；</li>
 * <li>java.util.Date类型，在私有方法setJavaObjectProperty(...)中转换为日期；</li>
 * <li>包名以com.zalneria开头的类型，由私有方法toJavaObject(...)递归处理；</li>
 * <li>其他类型不支持，记录警告后以null调用setter；</li>
 * </ul>
 * </p>
 *
 */
public abstract class JSON {
    
    private static final Log logger = LogFactory.getLog(JSON.class);

    /**
     * 将java对象转换为json格式的字符串；
     * <ul>
     * <li>java对象为null，直接返回字符串null；</li>
     * <li>java对象为数组，返回json数组；</li>
     * <li>java对象为非数组类型，返回它的json对象；</li>
     * </ul>
     * @param bean java对象
     * @return JSONObject或JSONArray的字符串形式
     * @see JSONObject#NULL
     * @see #toJSON(Map)
     * @see #toJSON(Collection)
     */
    public static String toJSON(Object bean) {
        if (bean == null) {
            return JSONObject.NULL.toString();
        }
        
        // Arrays, primitive or object, are turned into a JSONArray of their elements rather than
        // going through the bean path below.
        if (bean.getClass().isArray()) {
            try {
                JSONArray jsonArray = new JSONArray(bean, true);
                return jsonArray.toString();
            } catch (JSONException e) {
                String message = String.format("invalid json array: %s", bean);
                if (logger.isErrorEnabled()) {
                    logger.error(message, e);
                }
                // The JSONException is logged with its stack trace, while the unchecked
                // RuntimeException thrown to the caller carries only the message.
                throw new RuntimeException(message);
            }
        }
        
        JSONObject jsonObject = new JSONObject(bean, true);
        return jsonObject.toString();
    }
    
    /**
     * 将Map类型对象转换为json格式的字符串；
     * <ul>
     * <li>map为null，直接返回字符串null；</li>
     * <li>map的key会以json的键值存在，它与{@link #toJSON(Object)}不同；</li>
     * </ul>
     * @param map map对象
     * @return JSONObject的字符串形式
     * @see #toJSON(Object)
     * @see #toJSON(Collection)
     */
    public static String toJSON(Map map) {
        if (map == null) {
            return JSONObject.NULL.toString();
        }
        
        JSONObject jsonObject = new JSONObject(map, true);
        return jsonObject.toString();
    }

    /**
     * 将Collection类型对象转换为json格式的字符串；
     * <ul>
     * <li>collection为null，直接返回字符串null；</li>
     * </ul>
     * @param collection Collection对象
     * @return JSONArray的字符串形式
     * @see #toJSON(Object)
     * @see #toJSON(Map)
     */
    public static String toJSON(Collection collection) {
        if (collection == null) {
            return JSONObject.NULL.toString();
        }
        
        JSONArray jsonArray = new JSONArray(collection, true);
        return jsonArray.toString();
    }
    
    /**
     * 将json格式字符串转换为对应的java对象;
     * <ul>
     * <li>json字符串为null、长度为0或为字符串null，直接返回一个null；</li>
     * <li>json字符串不能解析为JSONObject对象格式（即json解析失败），抛出异常；</li>
     * <li>java类的setter方法识别，基于setter方法的属性名称和json对应的key（首字母小写）来对比得出；</li>
     * </ul>
     * @param json json格式字符串
     * @param requiredType 需求类型
     * @return 转换得到的java对象
     * @see #toJavaObject(JSONObject, Class)
     */
    public static <T> T toJava(String json, Class<? extends T> requiredType) {
        // Text that is not empty but only whitespace, such as a single space, is not caught here
        // and fails in the parser below.
        if (json == null || json.isEmpty()) {
            return null;
        }
        
        // Only the exact text null matches; with surrounding whitespace it goes to the parser,
        // which rejects it because it is not an object.
        if (JSONObject.NULL.toString().equals(json)) {
            return null;
        }
        
        JSONObject jsonObject = null;
        try {
            // The top-level value must be a JSON object, so text such as [1,2] also ends in the
            // RuntimeException below.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            String message = String.format("invalid json format string: %s", json);
            if (logger.isErrorEnabled()) {
                logger.error(message, e);
            }
            throw new RuntimeException(message);
        }
        
        return toJavaObject(jsonObject, requiredType);
    }
    
    /**
     * Builds one instance of requiredType and fills it key by key. Keys with no matching setter
     * are logged and skipped, and JSON nulls leave the property as the new instance holds it, so
     * partial JSON gives a partly filled object rather than an error.
     */
    private static <T> T toJavaObject(JSONObject jsonObject, Class<? extends T> requiredType) {
        //初始化所需要的java对象
        T javaObject = ReflectUtils.newInstance(requiredType);
        //识别出该类型中所存在的setter方法
        Map<String, Method> setters = BeanUtils.getSetters(requiredType);
        
        //逐一遍历json的key
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            // Only the first character is lowered: key UserName looks up userName, key URL looks
            // up uRL, and a key already in lower camel case is used unchanged.
            String key = String.valueOf(iterator.next());   //勿需检测key是否存在于jsonObject
            //将key第一个字符小写，加上剩余部分，得到一个可能的属性名称
            String propertyName = new StringBuilder(String.valueOf(Character.toLowerCase(key.charAt(0))))
                    .append(key.substring(1)).toString();
            //基于这个属性名称，在以前识别出的setter方法集合中获取对应的setter方法
            Method setter = setters.get(propertyName);
            if (setter == null) {
                if (logger.isWarnEnabled()) {
                    String message = String.format("setter method for %s not found on class %s", key,
                            requiredType.getName());
                    logger.warn(message);
                }
                //若找不到对应的setter方法，就忽略继续遍历
                continue;
            }
            
            //获取json对应key的值
            Object value = getValueFromJSON(jsonObject, key);
            // Null here means the key held JSON null or the read failed; the setter is not called,
            // so the property keeps its value from construction.
            if (value == null) {
                continue;
            }
            
            //针对每个属性的类型做相应的处理
            setJavaObjectProperty(setter, javaObject, value);
        }
        
        return javaObject;
    }
    
    /**
     * Creates an array of elementType with the JSON array's length and converts each slot by its
     * JSON class; nested arrays recurse with the type ReflectUtils.findArrayElementType returns
     * for elementType.
     */
    private static Object toJavaArray(JSONArray jsonArray, Class elementType) {
        int length = jsonArray.length();
        
        Object javaArray = Array.newInstance(elementType, length);  //初始化数组对象
        for (int index = 0; index < length; index++) {  //遍历jsonArray的元素
            Object value = getValueFromJSON(jsonArray, index);
            // A failed read and a JSON null leave the slot at the array default: null, or zero
            // for primitive element types.
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            
            Object element = null;
            Class valueType = value.getClass();
            // JSON scalars come back as java.lang wrappers such as String, Boolean or Integer,
            // which this prefix test routes to plain conversion.
            if (valueType.isPrimitive() || valueType.getName().startsWith("java.lang")) {
                //jsonArray的值对象类型为基本类型或其包装类型, 则转换即可；
                element = TypeConverter.convert(value, elementType);
            } else if (valueType == JSONObject.class) {
                //jsonArray的值对象类型为JSONObject, 继续调用toJavaObject处理
                element = toJavaObject((JSONObject) value, elementType);
            } else if (valueType == JSONArray.class) {
                //jsonArray的值对象类型为JSONArray, 继续调用自身处理
                element = toJavaArray((JSONArray) value, ReflectUtils.findArrayElementType(elementType));
            }
            // Array.set unboxes wrapper values when elementType is primitive.
            Array.set(javaArray, index, element);
        }
        
        return javaArray;
    }
    
    /**
     * Converts one JSON value to the type ReflectUtils.getAttributeType reports for the setter,
     * then invokes the setter. Branch order matters: the primitive and java.lang test runs first,
     * so a property typed Object or Comparable is converted there and never reaches the Date
     * branch.
     */
    private static void setJavaObjectProperty(Method setter, Object javaObject, Object value) {
        Class javaType = ReflectUtils.getAttributeType(null, setter);
        Class jsonType = value.getClass();
        
        Object propertyValue = null;
        if (javaType.isPrimitive() || javaType.getName().startsWith("java.lang")) {
            //java对象属性类型为基本类型或java.lang包下的类型
            propertyValue = TypeConverter.convert(value, javaType); //转换即可
        } else if (javaType.isAssignableFrom(Date.class)) {
            //java对象属性类型可接收java.util.Date
            propertyValue = TypeConverter.toDate(value);    //尝试转换成Date
        } else if (javaType.isArray()) {
            //java对象属性类型为数组类型
            if (jsonType != JSONArray.class && logger.isWarnEnabled()) {
                logger.warn(String.format("can not invoke %s because of type mismatching, json = %s", setter.getName(),
                        value));
            }
            
            // The warning above does not return; a non-array value fails at the cast below, and
            // that exception is raised outside the try around invoke, so it propagates out of
            // toJava.
            Class elementType = ReflectUtils.findArrayElementType(javaType);    //取数组中元素的类型
            JSONArray jsonArray = (JSONArray) value;    //类型不匹配，将会抛出异常
            propertyValue = toJavaArray(jsonArray, elementType);
        } else if (javaType.getName().startsWith("com.zalneria")) {
            //java对象属性类型为包名以com.zalneria开头的自定义类型
            if (jsonType != JSONObject.class && logger.isWarnEnabled()) {
                logger.warn(String.format("can not invoke %s because of type mismatching, json = %s", setter.getName(),
                        value));
            }
            
            JSONObject jsonObject = (JSONObject) value; //类型不匹配，将会抛出异常
            // The nested object is built by the same key-to-setter rules, with its own unmatched
            // keys and nulls handled the same way.
            propertyValue = toJavaObject(jsonObject, javaType);
        } else if (logger.isWarnEnabled()) {
            //不支持的java对象属性类型，仅记录警告
            logger.warn(String.format("unsupport java type %s, json = %s", javaType.getName(), value));
        }
        
        // Runs for every branch, including the unsupported one where propertyValue is still null;
        // a failure in invoke, such as an exception thrown by the setter, is logged at warn level
        // and ignored, so the remaining keys are still processed.
        try {
            setter.invoke(javaObject, propertyValue);
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn(String.format("invoke setter method error! method name: %s", setter.getName()));
            }
        }
    }

    /**
     * Returns null both for JSON null and for a failed read, so callers cannot tell the two apart.
     */
    private static Object getValueFromJSON(JSONObject jsonObject, String key) {
        try {
            Object ret = jsonObject.get(key);
            if (ret != JSONObject.NULL) {
                return ret;
            }
        } catch (JSONException e) {
            if (logger.isErrorEnabled()) {
                logger.error(String.format("get the value for key [%s] error, json = %s", key, jsonObject));
            }
        }
        return null;
    }
    
    /**
     * Unlike the object version, JSONObject.NULL is returned as is, which is why toJavaArray
     * checks for it; only a failed read gives null.
     */
    private static Object getValueFromJSON(JSONArray jsonArray, int index) {
        try {
            return jsonArray.get(index);
        } catch (JSONException e) {
            if (logger.isErrorEnabled()) {
                logger.error(String.format("get the value for index [%d] from json array error, json = %s", index,
                        jsonArray));
            }
        }
        return null;
    }
    
}
