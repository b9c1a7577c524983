/*
 * Selects entries from the static menus list, filled elsewhere, by parent node, advertisement
 * flag, app id and a yyyyMMddHHmm effective window. Matches are put into an OrderMap keyed by each
 * menu's sort value and returned in that map's key order.
 */
package com.calrenix.myfami.util;

import android.util.Log;

import com.calrenix.myfami.model.MenuBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tw.com.belnonex.util.Logger;

public class MenuHelper
{
    static final String TAG = "MenuHelper";

    /**
     * Null until loaded; getSubMenu waits briefly for it, getMenuBeans does not.
     */
    public static List<MenuBean> menus;
    static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");

    /**
     * 取得廣告
     *
     * @return 廣告清單
     */
    public static List<MenuBean> getADMenu(String parentNode)
    {
        return getSubMenu(parentNode, true);
    }

    public static List<MenuBean> getSubMenu(String parentNode)
    {
        return getSubMenu(parentNode, false);
    }

    public static List<MenuBean> getSubMenu(String parentNode, boolean isAD)
    {
        List<MenuBean> list = new LinkedList<MenuBean>();
        int i = 0;
        // Waits up to five one-second sleeps for menus; an interrupted sleep does not count, and
        // if menus is still null an empty list is returned.
        while (menus == null && i < 5)
        {
            try
            {
                TimeUnit.SECONDS.sleep(1);
                i++;
            }
            catch (InterruptedException e)
            {
            }
            Log.d(TAG, "wait load menus..");
        }
        if (menus != null)
        {
            OrderMap effectiveMenus = new OrderMap<>();
            String today = sdf.format(new Date());
            for (MenuBean menu : menus)
            {

                if (menu.parentNode.equals(parentNode))
                {
                    if (isEffective(menu, today))
                    {
                        if (menu.isAD == isAD)
                        {
                            effectiveMenus.put(menu.sort, menu);
                        }
                    }
                }
            }
            for (Object key : effectiveMenus.keySet())
            {
                list.add((MenuBean) effectiveMenus.get(key));
            }
        }
        return list;
    }

    /**
     * 功能健有效性，沒有設定生效日期一律表示有效
     *
     * @param today yyyyMMddHHmm
     * @return 有效傳回true
     */
    public static boolean isEffective(MenuBean menu, String today)
    {
        try
        {
            long t = Long.parseLong(today);
            // Both bounds are inclusive, and eDT is parsed first: when it fails to parse, bDT is
            // never checked and the menu counts as effective, since any parse failure is logged
            // and falls through to true.
            if (t > Long.parseLong(menu.eDT) || t < Long.parseLong(menu.bDT))
            {
                Logger.log(Log.DEBUG, TAG, menu.appId + " invalid");
                return false;
            }
            Logger.log(Log.DEBUG, TAG, menu.appId + " effective");
        }
        catch (Exception e)
        {
            Logger.log(Log.ERROR, TAG, "menu effective check error, ", "exception => ", e.toString());
        }
        return true;
    }

    /**
     * 取得功能鍵清單
     */
    public static List<MenuBean> getMenuBeans(List<String> appIds)
    {
        // Ignores isAD, and the result follows the OrderMap key order rather than the order of
        // appIds; an empty list when menus is still null.
        List<MenuBean> menuBeans = new LinkedList<MenuBean>();
        if (menus != null)
        {
            OrderMap effectiveMenus = new OrderMap<>();
            String today = sdf.format(new Date());
            for (MenuBean menu : menus)
            {
                if (appIds.indexOf(menu.appId) >= 0 && isEffective(menu, today))
                {
                    effectiveMenus.put(menu.sort, menu);
                }
            }
            for (Object key : effectiveMenus.keySet())
            {
                menuBeans.add((MenuBean) effectiveMenus.get(key));
            }
        }
        return menuBeans;
    }

    /**
     * Returns the first effective menu with this id, or null when there is none.
     */
    public static MenuBean getMenuBean(String appId)
    {
        List<String> ids = new ArrayList<String>();
        ids.add(appId);
        List<MenuBean> beans = getMenuBeans(ids);
        if (beans != null && beans.size() > 0)
        {
            return beans.get(0);
        }
        return null;
    }
}
