/*
 * Holds one array-tag cell found by updateArray: the template cell, its column index and the list
 * of values evaluated for it, where value i is written into the i-th row of the expanded block.
 */
package com.solroro.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;

public class CellDataSource {
	Cell cell;
	int colindex;
	/**
	 * Defaults to an empty list, so maxDataSize can read its size even when no list is set.
	 */
	List<Object> dataSource=new ArrayList<>();
	
	public CellDataSource() {
		
	}
	
	public CellDataSource(Cell cell, int ci,List<Object> dataSource) {
		this.cell = cell;
		this.colindex = ci;
		this.dataSource=dataSource;
	}
	public int getColindex() {
		return colindex;
	}
	public void setColindex(int colindex) {
		this.colindex = colindex;
	}
	public Cell getCell() {
		return cell;
	}
	public void setCell(Cell cell) {
		this.cell = cell;
	}
	public List<Object> getDataSource() {
		return dataSource;
	}
	public void setDataSource(List<Object> dataSource) {
		this.dataSource = dataSource;
	}
	
	
}
