/*
 * Describes a bean class for a dynamic MBean from an XML descriptor found on the classpath,
 * exposing only the attributes, operations and notifications that the descriptor lists. Each
 * public method first calls findClassXmlResource, which parses the descriptor into the shared
 * document field on the first call only. Every later call reuses that document, or its absence,
 * whatever class it is given. Without a document the finder reports itself as not detectible and
 * returns an empty description and empty arrays. Entries are matched against the class by
 * reflection, and an entry with no name or no matching member is skipped.
 */
package com.zalneria.jmx;

import com.zalneria.common.BeanUtils;
import com.zalneria.common.ReflectUtils;
import com.zalneria.common.ResourceUtils;
import com.zalneria.common.TypeConverter;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlDynamicMBeanResourceFinder implements DynamicMBeanResourceFinder
{
    private static Log logger = LogFactory.getLog(XmlDynamicMBeanResourceFinder.class);
    private static final String XmlFileEXT = ".mbean.xml";
    private static final String XmlFileFolder = "mbean";

    /**
     * Parsed descriptor shared by all public methods; it stays null when no resource was found or
     * parsing failed.
     */
    private Document document = null;
    /**
     * Set before loading starts, so a missing or failed load is never retried on this instance.
     */
    private boolean loadflag = false;

    public boolean isDetectible(Class beanClass)
    {
        // Detection depends only on whether a descriptor was loaded, not on what it contains.
        findClassXmlResource(beanClass);
        if (document != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String getMBeanDescription(Class beanClass)
    {
        findClassXmlResource(beanClass);
        // With no document the result is the empty string; with a document whose root has no
        // description attribute, null is returned instead.
        if (document == null)
        {
            return "";
        }
        Element root = document.getRootElement();
        String description = root.attributeValue("description");
        return description;
    }

    @SuppressWarnings("unchecked")
    public MBeanAttributeInfo[] findManagedAttributes(Class beanClass)
    {
        findClassXmlResource(beanClass);
        if (document == null)
        {
            return new MBeanAttributeInfo[0];
        }
        Element root = document.getRootElement();
        // Each attribute element names a bean property, and the elements are handled in document
        // order.
        Iterator it = root.elementIterator("attribute");
        Map<String, PropertyDescriptor> allProperties = BeanUtils.getPropertyDescriptors(beanClass);
        List<MBeanAttributeInfo> result = new ArrayList<MBeanAttributeInfo>();
        while(it.hasNext())
        {
            Element element = (Element)it.next();
            String name = element.attributeValue("name");
            String description = element.attributeValue("description");
            // These XML flags are later ANDed with the accessors that actually exist, so the
            // descriptor can only narrow access. For example, readable="true" on a property with
            // no getter still yields false.
            boolean readable = TypeConverter.toBoolean(element.attributeValue("readable"), true);
            boolean writable = TypeConverter.toBoolean(element.attributeValue("writable"), true);
            boolean isIs = false;
            // The name is checked after the flags are read; a missing or empty name drops the
            // element silently, without logging.
            if (name == null || name.length() == 0)
            {
                continue;
            }
            if (description == null || description.length() == 0)
            {
                description = name;
            }
            PropertyDescriptor propDesc = allProperties.get(name);
            // A name matching no bean property is logged as an error and skipped, so the other
            // entries are still built.
            if (propDesc == null)
            {
                if (logger.isErrorEnabled())
                {
                    logger.error(String.format("attribute [%s] not found on class [%s]!", name, beanClass));
                }
                continue;
            }
            Method getter = propDesc.getReadMethod();
            Method setter = propDesc.getWriteMethod();
            // The attribute type comes from the getter and setter through ReflectUtils, not from
            // the descriptor.
            Class returnType = ReflectUtils.getAttributeType(getter, setter);
            String type = returnType.getName();
            readable = readable && (getter != null);
            writable = writable && (setter != null);
            // Needs a getter whose name starts with "is" and a boolean or Boolean type; for
            // example, isEnabled() returning Boolean gives true.
            isIs = getter != null && getter.getName().startsWith("is") &&(returnType.equals(boolean.class) || returnType.equals(Boolean.class));
            MBeanAttributeInfo attrInfo = new MBeanAttributeInfo(name, type, description, readable, writable, isIs);
            result.add(attrInfo);
            if (logger.isTraceEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("find MBean attribute for Class [").append(beanClass).append("]: ");
                sb.append("name = ").append(name).append(", ");
                sb.append("type = ").append(type).append(", ");
                sb.append("description = ").append(description).append(", ");
                sb.append("readable = ").append(readable).append(", ");
                sb.append("writable = ").append(writable).append(", ");
                sb.append("is = ").append(isIs);
                logger.trace(sb.toString());
            }
        }
        return result.toArray(new MBeanAttributeInfo[result.size()]);
    }

    @SuppressWarnings("unchecked")
    public MBeanOperationInfo[] findManagedOperations(Class beanClass)
    {
        findClassXmlResource(beanClass);
        if (document == null)
        {
            return new MBeanOperationInfo[0];
        }
        Element root = document.getRootElement();
        Iterator it = root.elementIterator("operation");
        List<MBeanOperationInfo> result = new ArrayList<MBeanOperationInfo>();
        while(it.hasNext())
        {
            Element element = (Element)it.next();
            String name = element.attributeValue("name");
            String description = element.attributeValue("description");
            if (name == null || name.length() == 0)
            {
                continue;
            }
            // The method is looked up by a name qualified with the bean class: name reset on class
            // com.example.Cache becomes com.example.Cache.reset.
            String fullOperationName = String.format("%s.%s", beanClass.getName(), name);
            Method method;
            try
            {
                method = ReflectUtils.findMethod(fullOperationName);
            }
            catch (Exception e)
            {
                // Any lookup exception only logs and skips this entry, so one bad operation does
                // not stop the rest.
                if (logger.isErrorEnabled())
                {
                    logger.error("operation [" + fullOperationName + "] is not found!");
                }
                continue;
            }
            String operationName = method.getName();
            if (description == null || description.length() == 0)
            {
                // The default description is the resolved method's name rather than the XML name
                // attribute.
                description = operationName;
            }
            MBeanOperationInfo opInfo = new MBeanOperationInfo(description, method);
            result.add(opInfo);
            if (logger.isTraceEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("found MBean operation for Class [").append(beanClass).append("]: ");
                sb.append("name = ").append(name).append(", ");
                sb.append("description = ").append(description);
                logger.trace(sb.toString());
            }
        }
        return result.toArray(new MBeanOperationInfo[result.size()]);
    }

    @SuppressWarnings("unchecked")
    public MBeanNotificationInfo[] findNotifications(Class beanClass)
    {
        findClassXmlResource(beanClass);
        if (document == null)
        {
            return new MBeanNotificationInfo[0];
        }
        Element root = document.getRootElement();
        List<MBeanNotificationInfo> result = new ArrayList<MBeanNotificationInfo>();
        Iterator it = root.elementIterator("notification");
        while(it.hasNext())
        {
            Element element = (Element)it.next();
            String name = element.attributeValue("name");
            String types = element.attributeValue("types");
            String description = element.attributeValue("description");
            // Unlike attributes and operations, a notification with no name or no types is logged
            // as a warning before it is skipped.
            if (name == null || name.length() == 0)
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn(String.format("notification name is empty [%s]!", beanClass));
                }
                continue;
            }
            if (types == null || types.length() == 0)
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn(String.format("notification types is empty [%s]!", beanClass));
                }
                continue;
            }
            if (description == null || description.length() == 0)
            {
                description = name;
            }
            // The types value becomes a one-element array without being split, so types="a.b,c.d"
            // yields the single type string "a.b,c.d".
            MBeanNotificationInfo notificationInfo = new MBeanNotificationInfo(new String[]{types}, name, description);
            result.add(notificationInfo);
            if (logger.isTraceEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("found MBean notification for Class [").append(beanClass).append("]: ");
                sb.append("name = ").append(name).append(", ");
                sb.append("type = ").append(types).append(", ");
                sb.append("description = ").append(description);
                logger.trace(sb.toString());
            }
        }
        return result.toArray(new MBeanNotificationInfo[result.size()]);
    }

    // Loads the class's .mbean.xml descriptor once, trying the package path, the mbean folder, then the plain class name.
    private void findClassXmlResource(Class beanClass)
    {
        // Only the first call loads anything; the class passed on later calls is ignored.
        if (this.loadflag)
        {
            return;
        }
        this.loadflag = true;
        String name = beanClass.getName();

        InputStream in = null;
        String resource = null;
        try
        {
            // Package-path form: com.example.Cache maps to com/example/Cache.mbean.xml.
            resource = name.replace('.', '/') + XmlFileEXT;
            in = ResourceUtils.getResourceAsStream(resource);
        }
        catch (NullPointerException ignore)
        {
            // The next location is tried only when the lookup throws NullPointerException. A
            // lookup that returns normally ends the search, whatever it returned.
            try
            {
                // Folder form keeps the dots of the class name: mbean/com.example.Cache.mbean.xml.
                resource = String.format("%s/%s%s", XmlFileFolder, name, XmlFileEXT);
                in = ResourceUtils.getResourceAsStream(resource);
            }
            catch (NullPointerException ignore2)
            {
                try
                {
                    // Last form, at the resource root: com.example.Cache.mbean.xml.
                    resource = name + XmlFileEXT;
                    in = ResourceUtils.getResourceAsStream(resource);
                }
                catch (NullPointerException ignore3)
                {
                    if (logger.isWarnEnabled())
                    {
                        logger.warn(String.format("can not find %s for %s", XmlFileEXT, name));
                    }
                    // Returns with document still null, so every public method treats the class as
                    // having no descriptor.
                    return;
                }
            }
        }

        try
        {
            SAXReader reader = new SAXReader();
            // These standard SAX features turn off loading of external general and parameter
            // entities while the descriptor is parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            this.document = reader.read(in);
        }
        catch (Exception e)
        {
            // A parse failure is logged with its cause and leaves document null for all later
            // calls.
            if (logger.isErrorEnabled())
            {
                logger.error("read " + resource + " error ", e);
            }
            return;
        }
        finally
        {
            // Closes the stream whether parsing succeeded or failed; since loadflag is already
            // set, it is never opened again.
            ResourceUtils.closeResource(in);
        }
    }

}
