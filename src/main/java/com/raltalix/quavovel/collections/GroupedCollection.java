/*
 * Groups map records into buckets keyed by calendar day. A caller looks up a day with findItem,
 * adds a bucket with addItem when none exists, then appends maps to the returned Item. The outer
 * class only delegates to its ItemsList.
 */
package com.raltalix.quavovel.collections;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GroupedCollection {

    private ItemsList items = new ItemsList();

    public Item findItem(Date groupField) {
        return items.findItem(groupField);
    }


    public Item addItem(Date date) {
        return items.addItem(date);
    }

    public int itemsCount() {
        return items.size();
    }

    public ItemsList items() {
        return items;
    }


    public class ItemsList extends ArrayList<Item> {

        /**
         * Matches on day only, comparing yyyyMMdd strings in the default time zone, so 09:00 and
         * 23:30 on the same date find the same bucket; the first match wins, and it returns null
         * when none matches.
         */
        public Item findItem(Date groupField) {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            for (int i=0; i < size(); ++ i) {
                String itemDate = df.format(get(i).getGroupField());
                String searchDate = df.format(groupField);
                if (itemDate.equals(searchDate))
                    return get(i);
            }
            return null;
        }

        /**
         * Does not check for an existing bucket on the same day, so calling it without findItem
         * first creates duplicates that findItem never returns.
         */
        public Item addItem(Date date) {
            Item newItem = new Item();
            newItem.setGroupField(date);
            this.add(newItem);
            return newItem;
        }
    }

    public class Item {
        private Date groupField;
        private List<Map<String, Object>> items = new ArrayList<>();

        public Date getGroupField() {
            return groupField;
        }

        public void setGroupField(Date groupField) {
            this.groupField = groupField;
        }

        public List<Map<String, Object>> items() {
            return items;
        }

        public void addItem(Map<String, Object> item) {
            items.add(item);
        }
    }
}
