package com.zalneria.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BeanUtilsTest {

    public static class Source {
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
        assertEquals(0, target.getAge());

        BeanUtils.copy(new Source(), target, true);
        assertEquals(12, target.getAge());
    }
}
