/*
 * Sorts LendBookData items by ascending status; any other element type makes the cast throw
 * ClassCastException.
 */
package com.jalvaro.taoshu;

import java.util.Comparator;

public class BookshelfComparator implements Comparator<Object>
{
    @Override
    public int compare(Object lhs, Object rhs) 
    {
        LendBookData ldb1 = (LendBookData) lhs;
        LendBookData ldb2 = (LendBookData) rhs;
        return ldb1.getStatus() - ldb2.getStatus();
    }

}
