/*
 * Plain holder for a display name and its sort-letter string, which the adapter and comparator
 * read to group and order entries.
 */
package com.galriren.ry.pay.sortlist;

public class SortModel {
	private String name;
    private String sortLetters;// 显示数据拼音的首字母

    public String getName(){
        return this.name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
