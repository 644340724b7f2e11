/*
 * Orders conversation rows: rows with content come before rows without, rows that both have
 * content are ordered by date with the largest first, and two rows without content tie.
 */
package com.jalvaro.taoshu;

import java.util.Comparator;

public class MyMsgInfoSortComparator implements Comparator
{
	@Override
	public int compare(Object lhs, Object rhs)
	{
		MyMsgInfo lhsInfo = (MyMsgInfo)lhs;
		MyMsgInfo rhsInfo = (MyMsgInfo)rhs;
		
		if (lhsInfo.content == null && rhsInfo.content != null)
		{
			return 1;
		}
		else if (lhsInfo.content != null && rhsInfo.content == null)
		{
			return -1;
		}
		else if (lhsInfo.content ==  null && rhsInfo.content == null)
		{
			return 0;
		}
		
		return rhsInfo.date - lhsInfo.date;//时间大的前面
	}
}
