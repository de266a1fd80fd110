/*
 * Storage contract for BWItem lists, with single and batch add and delete, lookup by number, and
 * update from an old item to a new one.
 */
package com.zenrivio.csf.frame;

import java.util.List;
import java.util.Map;

public interface BWListStorage
{
    public Map<String, Boolean> add(Map<String, BWItem> item);

    public boolean add(BWItem item);

    public void clear();

    public void delete(BWItem item);

    public void delete(BWItem[] item);

    public BWItem getItem(String number);

    public List<BWItem> getItems();

    public List<BWItem> getItems(List<BWItem> item);
    
    public String getNote(String number);

    public boolean update(BWItem oldItem, BWItem newItem);
}
