/*
 * Orders SortModel items by their sortLetters string: "@" entries come first, "#" entries come
 * last, and everything else falls between them in natural String order.
 */
package com.galriren.ry.pay.sortlist;

import java.util.Comparator;

/**
 * 排序类
 */
public class PinyinComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return this.compareSortLetters((SortModel)o1,(SortModel)o2);
    }

    public int compareSortLetters(SortModel sortModel1,SortModel sortModel2){
        if(sortModel1.getSortLetters().equals(sortModel2.getSortLetters())){
            return 0;
        }
        // Example: "@" vs "A" gives -1, "#" vs "A" gives 1, and "B" vs "A" gives the positive
        // compareTo result.
        if(!sortModel1.getSortLetters().equals("@") && !sortModel2.getSortLetters().equals("#")){
            if(sortModel1.getSortLetters().equals("#") || sortModel2.getSortLetters().equals("@")){
                return 1;
            }else{
                return sortModel1.getSortLetters().compareTo(sortModel2.getSortLetters());
            }
        }else{
            return -1;
        }
    }
}
