/*
 * Round-trips beans through JSON.toJSON and JSON.toJava. Nested beans, bean arrays and dates go
 * out and come back equal. On the way in, text is converted to numbers and dates, a null array
 * element leaves the slot's default, keys match properties once their first letter is lowered, and
 * unknown keys are skipped. The text "null" gives null, and an array where an object is expected
 * throws. Maps and collections are written with each value or element as a nested JSON object.
 * Output is checked by parsing it with org.json, so key order and spacing do not matter.
 */
package com.zalneria.common.support.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JSONTest {

    public static class Item {
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public static class Order {
        private int count;
        private Item item;
        private Item[] items;
        /**
         * A primitive array, so each element needs converting, including text such as "2".
         */
        private int[] sizes;
        private Date created;
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public Item getItem() { return item; }
        public void setItem(Item item) { this.item = item; }
        public Item[] getItems() { return items; }
        public void setItems(Item[] items) { this.items = items; }
        public int[] getSizes() { return sizes; }
        public void setSizes(int[] sizes) { this.sizes = sizes; }
        public Date getCreated() { return created; }
        public void setCreated(Date created) { this.created = created; }
    }

    private static Item item(String name) {
        Item item = new Item();
        item.setName(name);
        return item;
    }

    @Test
    public void beanWithNestedObjectArrayAndDateGoesToJSONAndBack() throws Exception {
        Order order = new Order();
        order.setCount(3);
        order.setItem(item("pen"));
        order.setItems(new Item[] { item("a"), item("b") });
        // whole seconds: the date travels as its text
        order.setCreated(new Date(1700000000000L));

        String json = JSON.toJSON(order);
        JSONObject parsed = new JSONObject(json);
        assertEquals("pen", parsed.getJSONObject("item").getString("name"));
        assertEquals("b", parsed.getJSONArray("items").getJSONObject(1).getString("name"));

        Order back = JSON.toJava(json, Order.class);
        assertEquals(3, back.getCount());
        assertEquals("pen", back.getItem().getName());
        assertEquals(2, back.getItems().length);
        assertEquals("b", back.getItems()[1].getName());
        assertEquals(order.getCreated(), back.getCreated());
    }

    @Test
    public void textNumbersArraysAndDatesAreConverted() {
        // Each value here is text or mixed: "7" becomes 7, the second size "2" becomes 2, and
        // "2020-01-02" becomes a date.
        Order order = JSON.toJava("{\"count\": \"7\", \"sizes\": [1, \"2\"], \"created\": \"2020-01-02\"}",
                Order.class);
        assertArrayEquals(new int[] { 1, 2 }, order.getSizes());
        assertEquals(7, order.getCount());
        // a null element keeps the slot's default
        assertArrayEquals(new int[] { 1, 0, 3 }, JSON.toJava("{\"sizes\": [1, null, 3]}", Order.class).getSizes());
        // The deprecated constructor takes the year minus 1900 and a zero-based month, so this is
        // 2 January 2020 at local midnight; the date text is therefore read in the default time
        // zone.
        assertEquals(new Date(2020 - 1900, 0, 2), order.getCreated());
    }

    @Test
    public void keysMatchPropertiesByLowerFirstLetterAndUnknownKeysAreSkipped() {
        // "Name" matches the name property once its first letter is lowered, and "colour" has no
        // property and is ignored.
        Item item = JSON.toJava("{\"Name\": \"cup\", \"colour\": \"red\"}", Item.class);
        assertEquals("cup", item.getName());
        assertNull(JSON.toJava("null", Item.class));
        try {
            // A top-level array cannot become an Item, so a RuntimeException is expected.
            JSON.toJava("[1, 2]", Item.class);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void mapAndCollectionGoToJSON() throws Exception {
        // the values of a map and the elements of a collection go to JSON as beans
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("a", item("x"));
        assertEquals("x", new JSONObject(JSON.toJSON(map)).getJSONObject("a").getString("name"));
        assertEquals("x", new JSONArray(JSON.toJSON(Arrays.asList(item("x")))).getJSONObject(0).getString("name"));
    }
}
