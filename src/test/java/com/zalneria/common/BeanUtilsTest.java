/*
 * Checks BeanUtils: copying from a bean or a map sets a property of a different type only when
 * conversion is requested, getBeanMap gives a live view whose writes reach the bean and which has
 * no "class" key, setProperties skips unknown keys, and deepClone gives an equal but distinct copy
 * of a Serializable bean.
 */
package com.zalneria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BeanUtilsTest {

    /**
     * Serializable because deepClone is called on it.
     */
    public static class Source implements Serializable {
        private String age = "12";
        public String getAge() { return age; }
        public void setAge(String age) { this.age = age; }
    }

    public static class Target {
        private int age;
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    @Test
    public void copyConvertsOnlyWhenAsked() {
        Target target = new Target();
        BeanUtils.copy(new Source(), target, false);
        // Without conversion the String "12" is not put into the int field, which keeps its
        // default 0.
        assertEquals(0, target.getAge());

        BeanUtils.copy(new Source(), target, true);
        assertEquals(12, target.getAge());

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("age", "30");
        BeanUtils.copy(map, target, false);
        // Still 12 from the previous copy, because the text "30" is not converted when conversion
        // is off.
        assertEquals(12, target.getAge());
        BeanUtils.copy(map, target, true);
        assertEquals(30, target.getAge());
    }

    @Test
    public void beanMapReadsAndWritesThroughTheBean() {
        Source bean = new Source();
        Map map = BeanUtils.getBeanMap(bean);
        assertEquals("12", map.get("age"));
        // The write goes through the bean's setter, so the bean itself now holds "13".
        map.put("age", "13");
        assertEquals("13", bean.getAge());
        assertFalse(map.containsKey("class"));

        Target target = new Target();
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("age", 7);
        properties.put("unknown", "skipped");
        BeanUtils.setProperties(target, properties);
        assertEquals(7, target.getAge());
    }

    @Test
    public void deepCloneGivesEqualSeparateCopy() {
        Source source = new Source();
        // larger than a pipe's buffer
        source.setAge(new String(new char[5000]).replace('\0', 'x'));
        Source copy = (Source) BeanUtils.deepClone(source);
        assertNotSame(source, copy);
        assertEquals(source.getAge(), copy.getAge());
    }
}
