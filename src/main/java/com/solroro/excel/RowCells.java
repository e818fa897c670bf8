/*
 * Groups the array-tag cells found in one template row with that row's original index; updateArray
 * builds one instance per tagged row and offsets rowindex by the rows inserted above it.
 */
package com.solroro.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;

public class RowCells {

	int rowindex;
	Row row;
	List<CellDataSource> cells=new ArrayList<>();
	
	public int getRowindex() {
		return rowindex;
	}
	public void setRowindex(int rowindex) {
		this.rowindex = rowindex;
	}
	public Row getRow() {
		return row;
	}
	public void setRow(Row row) {
		this.row = row;
	}
	public List<CellDataSource> getCells() {
		return cells;
	}
	public void setCells(List<CellDataSource> cells) {
		this.cells = cells;
	}
	
	
	
}
