/*
 * Holds one page's rows and the paging totals, all set once by the constructor and stored as given
 * without being derived or checked. The list reference is kept, so later changes to it show
 * through getList.
 */
package cn.bravelix.hbatis.db.common;

import java.util.List;

/**
 * One page of a query and the totals of the whole result.
 */
public class Page<T> {

	private final List<T> list;
	private final int pageNumber;
	private final int pageSize;
	private final int totalPage;
	private final int totalRow;

	public Page(List<T> list, int pageNumber, int pageSize, int totalPage, int totalRow) {
		this.list = list;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.totalPage = totalPage;
		this.totalRow = totalRow;
	}

	public List<T> getList() {
		return list;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getTotalRow() {
		return totalRow;
	}
}
