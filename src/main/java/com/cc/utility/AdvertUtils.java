/*
 * Keeps ad rotation state in static memory. Ad items, categories, category ids and per-day show
 * counts are loaded lazily from serialized files under Configs.getPATH_PUSH() and held in shared
 * static collections. getAdvertItemByIndex does the core work: it prunes expired items and picks
 * the ad at a rotating index. If that ad cannot show, it falls back to the first started ad still
 * under its daily limit, then advances the index and adds one to that ad's count for today.
 * Pruning writes the item list to disk at once, but show counts and the last number reach disk
 * only when serializeAdvertData is called.
 */
package com.cc.utility;

import com.cc.Configs;
import com.cc.model.AdvertCategory;
import com.cc.model.AdvertItem;
import com.cc.settings.Advert;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class AdvertUtils {
    private static int callInCount = 0;
    private static int callOutCount = 0;
    private static final ArrayList<AdvertItem> advertItemList = new ArrayList<AdvertItem>();
    private static final ArrayList<AdvertCategory> advertCategoryList = new ArrayList<AdvertCategory>();
    private static final HashMap<String, Integer> advertShowCountMap = new HashMap<String, Integer>(); // key:date+"_"+id, value:show count
    private static final ArrayList<String> advertCatergoryIdList = new ArrayList<String>();
    /**
     * Cached value of Advert.getShowLastNumber; 0 means it has not been loaded yet.
     */
    private static int lastNum = 0;
    /**
     * Position in advertItemList of the next ad to show. It can run past the end;
     * getAdvertItemByIndex wraps it back to 0.
     */
    private static int showAdvertIndex = 0;

    public static final ObjectMapper objectMapper = new ObjectMapper();

    public static int getCallInCount()
    {
        return callInCount;
    }

    public static synchronized void addCallInCount()
    {
        callInCount += 1;
    }

    public static int getCallOutCount()
    {
        return callOutCount;
    }

    public static synchronized void addCallOutCount()
    {
        callOutCount += 1;
    }

    /**
     * Reads the file only while the list is empty, so once the list is filled it is never reread.
     * The live static list is returned, so a caller's changes alter the cache. A failed load is
     * printed and leaves the list unchanged.
     */
    public static ArrayList<String> getAdvertCatergoryIdList()
    {
        try
        {
            if (advertCatergoryIdList.size() == 0 && IOUtils.fileExist(getAdvertCategoryPath()))
            {
                advertCatergoryIdList.clear();
                advertCatergoryIdList.addAll((ArrayList<String>) IOUtils.unSerialize(IOUtils.getFile(getAdvertCategoryPath())));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return advertCatergoryIdList;
    }

    /**
     * Uses the same lazy load as getAdvertCatergoryIdList, reading acl.dat.
     */
    public static List<AdvertCategory> getAdvertCategoryList()
    {
        try
        {
            if (advertCategoryList.size() == 0 && IOUtils.fileExist(getAdvertCategoryListPath()))
            {
                advertCategoryList.clear();
                advertCategoryList.addAll((ArrayList<AdvertCategory>) IOUtils.unSerialize(IOUtils
                        .getFile(getAdvertCategoryListPath())));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return advertCategoryList;
    }

    /**
     * Uses the same lazy load for ad items. The removal methods delete this file when the list
     * empties, so an emptied list does not reload ads that were removed.
     */
    public static ArrayList<AdvertItem> loadAdvertItemList()
    {
        try
        {
            if (advertItemList.size() == 0 && IOUtils.fileExist(getAdvertItemListPath()))
            {
                advertItemList.clear();
                advertItemList.addAll((ArrayList<AdvertItem>) IOUtils.unSerialize(IOUtils.getFile(getAdvertItemListPath())));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return advertItemList;
    }

    private static synchronized int getShowAdvertIndex()
    {
        return showAdvertIndex;
    }

    public static synchronized void setShowAdvertIndex(int index)
    {
        showAdvertIndex = index;
    }

    private static synchronized void addShowAdvertIndex()
    {
        showAdvertIndex += 1;
    }

    public final static String getImpressionDetailPath()
    {
        return Configs.getPATH_PUSH() + "aid.dat";
    }

    /**
     * Because 0 marks an unloaded value, a stored last number of 0 is read again from Advert on
     * every call.
     */
    public static synchronized int getLastNum()
    {
        try
        {
            if (lastNum == 0)
            {
                lastNum = Advert.getShowLastNumber();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return lastNum;
    }

    public static synchronized void setLastNum(int num)
    {
        try
        {
            lastNum = num;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void clearImpressionDetail()
    {
        try
        {
            IOUtils.delete(getImpressionDetailPath());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static synchronized AdvertItem getAdvertItemByIndex()
    {
        AdvertItem ai = null;
        try
        {
            // This call loads the list and drops ads past their end date, so the size checks below
            // see current data.
            removeInvalidAdvertItem();

            if (advertItemList.size() == 0)
                return null;
            int showIndex = getShowAdvertIndex();
            // The index can pass the end after pruning, or after the previous show moved past the
            // last ad. With 3 ads, an index of 3 becomes 0.
            if (showIndex > advertItemList.size() - 1)
            {
                showIndex = 0;
                setShowAdvertIndex(showIndex);
            }

            if (advertItemList.size() > 0)
            {
                ai = advertItemList.get(showIndex);
                System.err.println("getAdvertItemByIndex() index=------------" + showIndex);
            }

            if (ai == null)
                return null;
            // Loading here also discards counts from earlier days, so each maxShow limit applies
            // per day.
            loadAdvertShowCountMap();

            String date = DateUtils.formatCurrentDateByYMD();
            String key = date + "_" + ai.getId();
            // 如果当前广告尚未到开始日期或者超出播出上限，则从广告列表中查找未超出播出上限的广告
            if (DateUtils.Parse(ai.getStartDate(), "yyyyMMdd").after(new Date())
                    || (advertShowCountMap.containsKey(key) && advertShowCountMap.get(key) >= ai.getMaxShow()))
            {
                // Ends one past the chosen ad, or at the list size if none qualifies; the chosen
                // ad's own index is stored, as the show below moves one past it.
                int index = 0;
                for (AdvertItem adv : advertItemList)
                {
                    key = date + "_" + adv.getId();

                    if (DateUtils.Parse(adv.getStartDate(), "yyyyMMdd").after(new Date()))
                    {
                        index += 1;
                        continue;
                    }
                    if (!advertShowCountMap.containsKey(key) || advertShowCountMap.get(key) < adv.getMaxShow())
                    {
                        index += 1;
                        ai = adv;
                        break;
                    }
                    index += 1;
                }

                // Example: ads A, B and C, with the index at 1 on B, and both A and B already
                // shown maxShow times today. The loop counts A to 1 and B to 2, then takes C at 3
                // and stores index 2; the increment below makes it 3, which wraps to 0 on the next
                // call. If no ad qualifies, index equals the size and the original ad is kept, so
                // a check below returns null.
                if (index > 0)
                    setShowAdvertIndex(index - 1);
            }

            // The chosen ad is checked again, since the fallback may have kept one that has not
            // started or is capped. An ad past its end date is removed from the list and from its
            // file.
            if (DateUtils.Parse(ai.getStartDate(), "yyyyMMdd").after(new Date()))
            {
                return null;
            }

            if (new Date().after(DateUtils.Parse(ai.getEndDate(), "yyyyMMdd")))
            {
                removeInvalidAdvertItem(ai.getId());
                return null;
            }

            key = date + "_" + ai.getId();
            if (advertShowCountMap.containsKey(key) && advertShowCountMap.get(key) >= ai.getMaxShow())
            {
                return null;
            }

            // Advances from the stored index, which the fallback may have moved onto the chosen
            // ad, so the next call starts just after the ad being returned.
            setShowAdvertIndex(getShowAdvertIndex() + 1);

            // The new count is held in memory only; serializeAdvertData writes it to disk.
            if (ai != null)
            {
                key = date + "_" + ai.getId();
                if (advertShowCountMap.containsKey(key))
                {
                    advertShowCountMap.put(key, advertShowCountMap.get(key) + 1);
                }
                else
                {
                    advertShowCountMap.put(key, 1);
                }
            }

            return ai;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads ascp.dat only while the map is empty, then drops every key that does not start with
     * today's date string, so counts restart each day. Keys are gathered first because removing
     * entries while iterating keySet would throw ConcurrentModificationException.
     */
    public static void loadAdvertShowCountMap()
    {
        try
        {
            if (advertShowCountMap.size() == 0 && IOUtils.fileExist(getAdvertShowCountMapPath()))
            {
                Map<String, Integer> tmpMap = (Map<String, Integer>) IOUtils.unSerialize(IOUtils
                        .getFile(getAdvertShowCountMapPath()));
                if (tmpMap != null && tmpMap.size() > 0)
                    advertShowCountMap.putAll(tmpMap);
            }

            String date = DateUtils.formatCurrentDateByYMD();
            if (advertShowCountMap.size() == 0)
                return;
            List<String> keys = new ArrayList<String>();
            for (String key : advertShowCountMap.keySet())
            {
                if (!key.startsWith(date))
                {
                    keys.add(key);
                }
            }
            for (String k : keys)
            {
                advertShowCountMap.remove(k);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String getAdvertShowCountMapPath()
    {
        return Configs.getPATH_PUSH() + "ascp.dat";
    }

    /**
     * Expired ads are gathered first and removed afterward, because removing inside the for-each
     * would throw ConcurrentModificationException. The list file is then rewritten, or deleted
     * when no ads remain.
     */
    private static synchronized void removeInvalidAdvertItem()
    {

        try
        {
            loadAdvertItemList();
            List<AdvertItem> expired = new ArrayList<AdvertItem>();
            for (AdvertItem ai : advertItemList)
            {
                if (new Date().after(DateUtils.Parse(ai.getEndDate(), "yyyyMMdd")))
                {

                    expired.add(ai);
                }
            }

            if (expired.size() > 0)
            {
                advertItemList.removeAll(expired);
                if (advertItemList.size() == 0)
                {
                    IOUtils.delete(getAdvertItemListPath());
                }
                else
                    IOUtils.saveFile(getAdvertItemListPath(), IOUtils.serialize(advertItemList));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 从广告列表中移除指定 id 的广告项
     */
    synchronized public static void removeInvalidAdvertItem(String id)
    {
        try
        {
            loadAdvertItemList();

            // The list is loaded even for a blank id. Only the first item with a matching id is
            // removed, so any later duplicates stay.
            if (id == null || id.trim().length() == 0)
                return;
            AdvertItem ai = null;

            for (AdvertItem a : advertItemList)
            {
                if (id.equals(a.getId()))
                {
                    ai = a;
                    break;
                }
            }

            // Writes to disk the same way as expiry pruning: the file is deleted when the list is
            // empty and rewritten otherwise.
            if (ai != null)
            {
                advertItemList.remove(ai);
                if (advertItemList.size() == 0)
                {
                    IOUtils.delete(getAdvertItemListPath());
                }
                else
                    IOUtils.saveFile(getAdvertItemListPath(), IOUtils.serialize(advertItemList));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hands lastNum to Advert and saves its settings, then writes the show-count map to ascp.dat;
     * this is the only place the counts are written.
     */
    public static void serializeAdvertData()
    {
        try
        {
            Advert.setShowLastNumber(lastNum);
            Advert.saveAdvertSettings();
            IOUtils.saveFile(getAdvertShowCountMapPath(), IOUtils.serialize(advertShowCountMap));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public static String getAdvertCategoryPath()
    {
        return Configs.getPATH_PUSH() + "ac.dat";
    }

    public static String getAdvertCategoryListPath()
    {
        return Configs.getPATH_PUSH() + "acl.dat";
    }

    public static String getAdvertItemListPath()
    {
        return Configs.getPATH_PUSH() + "ail.dat";
    }

    public static boolean isAdvPicExist(String id)
    {
        return IOUtils.fileExist(getAdvPicPath(id));
    }

    public static boolean isAdvPicBgExist(String id)
    {
        return IOUtils.fileExist(getAdvPicBgPath(id));
    }

    /**
     * Main and background pictures use different prefixes, so both files for one id can exist
     * together; a null id becomes the text "null" in the name.
     */
    public static String getAdvPicPath(String id)
    {
        return Configs.getPATH_PUSH() + "adv_" + id + ".dat";
    }

    public static String getAdvPicBgPath(String id)
    {
        return Configs.getPATH_PUSH() + "adv_bg_" + id + ".dat";
    }
}
