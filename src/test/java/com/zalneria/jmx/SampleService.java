/*
 * Simple bean with two string properties, an int counter and a method that does nothing,
 * registered by the factory tests, which read its count remotely.
 */
package com.zalneria.jmx;

/** A plain bean described by SampleService.mbean.xml beside it in the test resources. */
public class SampleService {
    private int count;
    private String name = "sample";
    private String secret = "s";

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSecret() { return secret; }
    public void setSecret(String secret) { this.secret = secret; }

    public void reset() { count = 0; }
    /**
     * Returns the new running total: add(3) then add(4) gives 7.
     */
    public int add(int n) { return count += n; }
    public void hidden() { }
}
