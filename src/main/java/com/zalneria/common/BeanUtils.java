/*
 * Reflection helpers over JavaBeans properties: map views of beans, property copying between beans
 * and maps, and deep cloning through Java serialization. getBeanMap first asks cglib to generate a
 * bean map and falls back to the reflective BeanMap below when generation throws. copy moves
 * values through map views when either side is a Map. It then runs a cglib BeanCopier and
 * afterwards the local reflective BeanCopier, with TypeConverter supplying conversions when
 * convert is true. Every property lookup starts from Introspector through getBeanInfo.
 */
package com.zalneria.common;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.core.Converter;

public abstract class BeanUtils {

	/**
	 * Live map view of one bean: reads call its getters and writes call its setters, so the map
	 * never stores values itself. Keys, size and iteration follow the readable properties only.
	 */
	public static class BeanMap extends AbstractMap<String, Object> {
		
		public static class BeanMapEntry implements Map.Entry<String, Object> {
			private BeanMap beanMap;
			private String key;

			public BeanMapEntry( BeanMap beanMap,String key) {
				this.key = key;
				this.beanMap = beanMap;
			}

			public String getKey() {
				return this.key;
			}

			/**
			 * Reads through the bean on each call, so the value tracks later changes to the bean.
			 */
			public Object getValue() {
				return this.beanMap.get(this.key);
			}

			/**
			 * Writes through BeanMap.put, so it gets the conversion retry and returns null when
			 * the write fails.
			 */
			public Object setValue(Object value) {
				return this.beanMap.put(this.key, value);
			}
		}
		
		private static final long serialVersionUID = 917390829654617310L;
		
		/**
		 * These fields are transient and filled once in the constructor, which ties the map to one
		 * bean for its lifetime.
		 */
		private transient Object bean;
		private transient Class beanClass;
		private transient Map<String, Method> setters;
		transient Map<String, Method> getters;
		/**
		 * Declared property types, kept even for read-only properties; put uses them to convert
		 * values.
		 */
		private transient Map<String, Class> types;
		
		/**
		 * Rejects null before any introspection happens.
		 */
		public static BeanMap create(Object bean) {
			if (bean == null) {
				throw new IllegalArgumentException("bean must not be null");
			}
			return new BeanMap(bean);
		}

		private BeanMap(Object bean) {
			this.bean = bean;
			this.initialize();
		    
		}

		/**
		 * Skips the class property that getClass gives every object, so that property is neither
		 * readable nor counted. A property with only a setter goes into setters and types but not
		 * into getters, so put can write it while containsKey and keySet do not see it.
		 */
		private void initialize() {
			this.beanClass = ReflectUtils.getTargetClass(bean);
		    PropertyDescriptor[] props = BeanUtils.getBeanInfo(beanClass).getPropertyDescriptors();
		    this.setters = new LinkedHashMap(props.length);
		    this.getters = new LinkedHashMap(props.length);
		    this.types = new LinkedHashMap(props.length);
		    for(PropertyDescriptor prop : props){
		    	String name = prop.getName();
		    	if("class".equals(name)) continue;
		    	Method getter = prop.getReadMethod();
		    	Method setter = prop.getWriteMethod();
		    	Class propType = prop.getPropertyType();
		    	if(getter != null){
		    		this.getters.put(name, getter);
		    	}
		    	if(setter != null){
		    		this.setters.put(name, setter);
		    	}
		    	this.types.put(name, propType);
		    }
		}

		/**
		 * Returns null for an unknown name, for a write-only property or when the getter throws,
		 * so a null result cannot be told apart from a real null value.
		 */
		public Object get( Object propertyName) {
			Method getter = this.getters.get(propertyName);
			if (getter == null){
				return null;
			}
			try {
				return getter.invoke(this.bean);
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Returns null when there is no setter or when both write attempts fail; otherwise it
		 * returns the value read before the write.
		 */
		public Object put(String propertyName, Object propertyValue) {
			Method setter = this.setters.get(propertyName);
			if (setter == null){
				return null;
			}
			Object oldValue = null;
			try {
				// The read comes before the write so that the previous value can be returned, as
				// the Map.put contract expects.
				oldValue = get(propertyName);
			} catch (Exception e) {
			}
			
			try {
				setter.invoke(this.bean, propertyValue);
				return oldValue;
			} catch (Exception e) {
				// The first invoke with the raw value fails, for example, when a String reaches an
				// int setter (argument type mismatch). The value is then passed through
				// TypeConverter.tryConvert against the declared type and set once more.
				Class propertyType = this.types.get(propertyName);
				try{	
					Object convertedValue = TypeConverter.tryConvert(propertyValue,propertyType);
					setter.invoke(this.bean, convertedValue);
					return oldValue;
				}catch(Exception e1){}
				// A failure of the converted write also ends here with null.
				return null;
			}
		}

		/**
		 * Read-only view over the getter names, in the order the introspector listed the
		 * descriptors.
		 */
		public Set<String> keySet() {
			return Collections.unmodifiableSet(this.getters.keySet());
		}

		public Set<Map.Entry<String, Object>> entrySet() {
			return Collections.unmodifiableSet(new AbstractSet<Map.Entry<String, Object>>() {
				public Iterator<Map.Entry<String, Object>> iterator() {
					// A key iterator of its own for each iteration.
					final Iterator<String> keyIter = keySet().iterator();
					return new Iterator<Map.Entry<String, Object>>() {
						public boolean hasNext() {
							return keyIter.hasNext();
						}

						public Map.Entry<String, Object> next() {
							String  key = keyIter.next();
							return new BeanMapEntry(BeanMap.this, key);
						}

						public void remove() {
							throw new UnsupportedOperationException("remove() not supported for BeanMap");
						}
					};
				}

				// The size comes from getters, which matches the keys the iterator yields.
				public int size() {
					return getters.size();
				}
			});
		}

		/**
		 * Returns a snapshot: values are read once here, so later bean changes do not show in the
		 * returned collection.
		 */
		public Collection<Object> values() {
			ArrayList<Object> copy = new ArrayList(this.getters.size());
			for (Iterator it = keySet().iterator(); it.hasNext();) {
				copy.add(get(it.next()));
			}
			return Collections.unmodifiableCollection(copy);
		}

		/**
		 * The key set is fixed by the bean class, so clear and remove both throw
		 * UnsupportedOperationException.
		 */
		public void clear() {
			throw new UnsupportedOperationException("clear() not supported for BeanMap");
		}

		public Object remove( Object key) {
			throw new UnsupportedOperationException("remove() not supported for BeanMap");
		}
	}
	
	/**
	 * Null is refused up front, and an IntrospectionException is rethrown unchecked with the class
	 * name in the message.
	 */
	public static BeanInfo getBeanInfo(Class beanClass){
		if(beanClass == null){
			throw new IllegalArgumentException("beanClass must not be null");
		}
		try {
			return Introspector.getBeanInfo(beanClass);
		} catch (IntrospectionException e) {
			throw new RuntimeException("get bean info for class "+beanClass.getName()+" error",e);
		}
	}
	
	/**
	 * No descriptor is filtered out here, so unlike BeanMap this map keeps the class property.
	 */
	public static Map<String,PropertyDescriptor> getPropertyDescriptors(Class beanClass){
		Map<String,PropertyDescriptor> properties = new LinkedHashMap<String,PropertyDescriptor>();
		PropertyDescriptor[] props = getBeanInfo(beanClass).getPropertyDescriptors();
	    for(PropertyDescriptor prop : props){
	    	String name = prop.getName();
	    	properties.put(name,prop);
	    }
	    return properties;
	}
	
	/**
	 * The result also includes class, mapped to the type Class.
	 */
	public static Map<String,Class> getPropertyTypes(Class beanClass){
		Map<String,Class> properties = new LinkedHashMap<String,Class>();
		PropertyDescriptor[] props = getBeanInfo(beanClass).getPropertyDescriptors();
	    for(PropertyDescriptor prop : props){
	    	String name = prop.getName();
	    	Class type = prop.getPropertyType();
	    	properties.put(name,type);
	    }
	    return properties;
	}
	
	/**
	 * The result includes class, whose getter is getClass; BeanCopier.copy skips that entry unless
	 * the target declares a matching setter.
	 */
	public static Map<String,Method> getGetters(Class beanClass){
		return getPropertyMethods(beanClass,true,false);
	}
	
	public static Map<String,Method> getSetters(Class beanClass){
		return getPropertyMethods(beanClass,false,true);
	}
	
	/**
	 * A null bean or a null map makes this a no-op. Keys the bean map does not contain are
	 * skipped, and put failures are swallowed so that one bad value still lets the rest apply.
	 * With the reflective fallback map, write-only properties also count as absent and are
	 * skipped.
	 */
	public static void setProperties(Object bean, Map<String, Object> properties) {
		if(bean == null || properties == null){ return; }
		Map beanMap = getBeanMap(bean);
		for(Iterator iter = properties.entrySet().iterator(); iter.hasNext();){
			Map.Entry<String,Object> entry = (Map.Entry<String,Object>) iter.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			if(!beanMap.containsKey(key)){ continue; }
			try{
				beanMap.put(key, value);
			}catch(Exception e){}
		}
	}
	
	/**
	 * Uses the class reported by ReflectUtils.getTargetClass, rather than bean.getClass(), for the
	 * generated map.
	 */
	public static Map getBeanMap(Object bean){
		if(bean == null){
			throw new IllegalArgumentException("bean must not be null");
		}
		Class beanClass = ReflectUtils.getTargetClass(bean);
		return getBeanMap(bean,beanClass);
	}

	/**
	 * Any exception from cglib generation falls back to the reflective BeanMap. That map looks up
	 * its class through ReflectUtils.getTargetClass and ignores beanClass.
	 */
	public static Map getBeanMap(Object bean,Class beanClass){
		if(bean == null){
			throw new IllegalArgumentException("bean must not be null");
		}
		try{
			net.sf.cglib.beans.BeanMap.Generator gen = new net.sf.cglib.beans.BeanMap.Generator();
			gen.setBean(bean);
			gen.setBeanClass(beanClass);
			return gen.create();
		}catch(Exception e){
			return BeanMap.create(bean);
		}
	}
	
	/**
	 * Throws IllegalArgumentException for a null source or target before touching either one.
	 */
	public static void copy(Object source,Object target, boolean convert){
		if(source == null){
			throw new IllegalArgumentException("source must not be null.");
		}
		if(target == null){
			throw new IllegalArgumentException("target must not be null.");
		}
		// Map to bean, bean to map and map to map all take this path, and each put that throws is
		// skipped.
		if(source instanceof Map || target instanceof Map){
			Map sourceMap = source instanceof Map ? (Map) source : getBeanMap(source);
			// With convert, a bean target takes the reflective BeanMap, whose put converts.
			Map targetMap = target instanceof Map ? (Map) target : convert ? BeanMap.create(target) : getBeanMap(target);
			for(Iterator iter = sourceMap.entrySet().iterator(); iter.hasNext();){
				Map.Entry entry = (Map.Entry) iter.next();
				try{
					targetMap.put(entry.getKey(), entry.getValue());
				}catch(RuntimeException e){}
			}
		}
		// These class-based copies also run after the map pass. The reflective copier runs whether
		// or not the cglib copy threw.
		Class sourceClass = ReflectUtils.getTargetClass(source);
		Class targetClass = ReflectUtils.getTargetClass(target);
		try{
			// With convert true, the generated copier calls the converter for each property, so
			// the TypeConverter adapter is passed only in that case. Any failure in this block is
			// swallowed.
			net.sf.cglib.beans.BeanCopier copier = net.sf.cglib.beans.BeanCopier.create(sourceClass, targetClass, convert);
			if(convert){
				copier.copy(source, target, converter);
			}else{
				copier.copy(source, target, null);
			}
		}catch(Exception e){
		}
		// The reflective copier then writes each shared property again. When a direct set fails
		// and convert is on, it retries through TypeConverter.
		BeanCopier copier = new BeanCopier(sourceClass,targetClass,convert);
		copier.copy(source,target);
	}
	
	/**
	 * Adapts TypeConverter.convert to the cglib Converter interface; the context argument is
	 * ignored.
	 */
	private static Converter converter = new Converter(){
		public Object convert(Object value, Class targetType, Object context) {
			return TypeConverter.convert(value, targetType);
		}
	};
	
	/**
	 * Copies the whole object graph by serializing it to memory and reading it back, so the source
	 * and everything it reaches must be Serializable. Any failure, such as
	 * NotSerializableException, is rethrown as a RuntimeException. Transient fields come back at
	 * their defaults, so a cloned Message rebuilds its bean map lazily.
	 */
	public static Object deepClone(Object source) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = null;
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		try {
			oos = new ObjectOutputStream(out);
			oos.writeObject(source);
			oos.flush();
			// A pipe read on the writing thread blocks for good once its buffer is full.
			in = new ByteArrayInputStream(out.toByteArray());
			ois = new ObjectInputStream(in);
			return ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException("deepClone error!", e);
		} finally {
			// All four streams go to ResourceUtils.closeResource in finally, on success and on
			// failure alike.
			ResourceUtils.closeResource(out);
			ResourceUtils.closeResource(in);
			ResourceUtils.closeResource(oos);
			ResourceUtils.closeResource(ois);
		}
	}
	
	/**
	 * Keeps the descriptor order in a LinkedHashMap and adds a name only when the requested kind
	 * of method is non-null.
	 */
	private static Map<String,Method> getPropertyMethods(Class beanClass, boolean read, boolean write){
		Map<String,Method> properties = new LinkedHashMap<String,Method>();
		PropertyDescriptor[] props = getBeanInfo(beanClass).getPropertyDescriptors();
	    for(PropertyDescriptor prop : props){
	    	String name = prop.getName();
	    	Method method = null;
	    	if(read){
	    		method = prop.getReadMethod();
	    		if(method != null){
	    			properties.put(name, method);
	    		}
	    	}
	    	if(write){
	    		 method = prop.getWriteMethod();
	    		 if(method != null){
	    			properties.put(name, method);
	    		}
	    	}
	    }
	    return properties;
	}
	
	/**
	 * Reflective copy between two classes: copy reads each getter of sourceClass and writes the
	 * setter of the same name on targetClass. With the no-argument constructor both classes are
	 * null, so setSourceClass and setTargetClass must be called before copy, or getBeanInfo throws
	 * IllegalArgumentException.
	 */
	public static class BeanCopier{
		
		private Class sourceClass,targetClass;
		private boolean convert;
		
		public BeanCopier(){
			this(null,null,false);
		}
		
		public BeanCopier(Class sourceClass,Class targetClass, boolean convert){
			this.sourceClass = sourceClass;
			this.targetClass = targetClass;
			this.convert = convert;
		}
		
		public void copy(Object source,Object target){
			Map<String,Method> getters = BeanUtils.getGetters(this.sourceClass); 
			Map<String,Method> setters = BeanUtils.getSetters(this.targetClass);
			for(Iterator<Map.Entry<String, Method>> iter = getters.entrySet().iterator(); iter.hasNext();){
				Map.Entry<String, Method> entry = iter.next();
				String propName = entry.getKey();
				Method getter = entry.getValue();
				Method setter = setters.get(propName);
				// A property that lacks a setter on the target is skipped, for example the class
				// getter when the target has no setClass method.
				if(getter == null || setter == null){
					continue;
				}
				Object propValue = null;
				try{
					// A getter that throws causes only that property to be skipped.
					propValue = getter.invoke(source);
				}catch(Exception e){continue;}
				try{
					setter.invoke(target, propValue);
				}catch(Exception e){
					// Without convert, a failed set leaves the target property untouched. With
					// convert, the value is converted to the setter's single parameter type and
					// set once more, and a second failure is swallowed.
					if(this.convert){
						Class[] params = setter.getParameterTypes();
						if(params.length != 1) continue;
						Class targetType = params[0];
						Object convertedValue = TypeConverter.convert(propValue,targetType);
						try{
							setter.invoke(target, convertedValue);
						}catch(Exception ie){}
					}
				}
			}
		}
		
		public void setSourceClass(Class sourceClass){
			this.sourceClass = sourceClass; 
		}
		
		public void setTargetClass(Class targetClass){
			this.targetClass = targetClass; 
		}
		
		public void setConvert(boolean convert){
			this.convert = convert;
		}
	}

}
