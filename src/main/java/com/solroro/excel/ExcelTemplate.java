/*
 * Fills a workbook template from a map of values. process visits each sheet and first replaces
 * every cell whose text starts with "&=(" with the single JXPath result of the path inside it. It
 * then expands every cell starting with "&=[" into one row per result, inserting rows below the
 * tag row. Finally it flags each sheet so formulas are recalculated. setContext must be called
 * before process, or paths are evaluated against the empty default map.
 */
package com.solroro.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.jxpath.FunctionLibrary;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelTemplate {

	Workbook workbook;
	/**
	 * Root object for every JXPath evaluation, so map keys act as top-level names in tag paths.
	 */
	Map<String,Object> context=new HashMap<>();

	
	public ExcelTemplate(Workbook wb) {
		workbook =wb ;
	}
	
	/**
	 * Reads an .xlsx stream, and a read failure surfaces as UncheckedIOException.
	 */
	public ExcelTemplate(InputStream is) {
		try {
			workbook =new XSSFWorkbook(is);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	

	public void setContext(Map<String, Object> context) {
		this.context = context;
	}

	public Workbook getWorkbook() {
		return workbook;
	}


	public void process() {
		Iterator<Sheet> sheet_it=workbook.sheetIterator();
		while (sheet_it.hasNext()) {
			
				Sheet sheet = sheet_it.next();
				
				// Scalar tags are resolved before array expansion, so rows later inserted by
				// updateArray are never scanned for "&=(" tags.
				updateVar(sheet,context);
				updateArray(sheet,context);
				//tells the Excel to recalculate cell formulas 
				sheet.setForceFormulaRecalculation(true);
	
		}
		
	
	}
	
	public void updateVar(Sheet sheet,Map<String, Object> map) {
		
		//loop on all rows
		Iterator<Row> rowIterator=sheet.rowIterator();
		while(rowIterator.hasNext()) {
			Row row=rowIterator.next();

			Iterator<Cell> cellIterator=row.cellIterator();
			//for cells
			while(cellIterator.hasNext()) {
				
				Cell cell=cellIterator.next();
				
				String value=cell.toString();
				//Tags &=(....)
				if(isVarTag(value)) {
					// A failed or empty evaluation gives null, and writeCell then leaves the tag
					// text in the cell.
					Object result=evaluateVar(value, map);
					writeCell(cell,result);
				}
			}
		}
	}
	
	
	
	public void updateArray(Sheet sheet,Map<String, Object> map) {
		
		// First pass only records tag cells per row, so the sheet is changed only after row
		// iteration ends.
		List<RowCells> array_data=new ArrayList<>();

		
		Iterator<Row> rowIterator=sheet.rowIterator();
		while(rowIterator.hasNext()) {
			Row row=rowIterator.next();
			int rowindex=row.getRowNum();
			
			RowCells rowcells=new RowCells();
			rowcells.setRow(row);
			rowcells.setRowindex(rowindex);
			

				Iterator<Cell> cellIterator=row.cellIterator();
				//for cells
				while(cellIterator.hasNext()) {
					Cell cell=cellIterator.next();
					int colindex = cell.getColumnIndex();
					String value=cell.toString();
					
					if(isArrayTag(value)) {
						
						List<Object> v = evaluateArray(value, map);
						CellDataSource cds=new CellDataSource(cell, colindex, v);
						rowcells.getCells().add(cds);
					}
				}
			// Rows without array tags are not recorded and are never expanded.
			if(rowcells.getCells().size()>0) {
				array_data.add(rowcells);
			}
		}
		
		
		//rows added by the list rows above
		int added=0;
		// The recorded row numbers predate any shift, so added holds the rows inserted so far;
		// e.g. a tag row at 2 with 3 values adds 2, and a tag row originally at 5 is now found at
		// 7.
		for (RowCells rowCells : array_data) {
			
			// The block height is the longest list in the row; shorter columns throw at get(i),
			// which is caught and printed, leaving those cells blank in the extra rows.
			int datasize = maxDataSize(rowCells);
				int rowindex=rowCells.getRowindex()+added;
				Row refrow = sheet.getRow(rowindex);
				added+=datasize-1;
				 	
					//shift down all rows below the current row
					if(rowindex+1<=sheet.getLastRowNum())
					sheet.shiftRows(rowindex + 1, sheet.getLastRowNum(), datasize-1);
				//insert data in new rows
				for (int i = 0; i < datasize; i++) {
					int index =rowindex+i;
			
					Row current_row=null;
					// Row 0 of the block is the template row itself, so its tag text is
					// overwritten; the later rows are fresh rows carrying only the reference row's
					// cell styles.
					if(i>0) {
						//Create new row and copy the style of the reference row.
						current_row=copyRow(sheet, index, refrow);
					
					}
					else {
						current_row=refrow;
					}
		
					
					for (CellDataSource cellDataSource : rowCells.getCells()) {
						int ci = cellDataSource.getColindex();
						try {
						Object cell_value = cellDataSource.getDataSource().get(i);
						Cell cell =null;
						
						// A copied row only has cells where the template row had them, so a
						// missing column is created here.
						if(current_row.getCell(ci)==null)
							cell = current_row.createCell(ci);		
						else 
							cell = current_row.getCell(ci);
							writeCell(cell,cell_value);
						} catch (Exception e) {
							e.printStackTrace();
						}
					
					}
					
				}
			
		}		
	}

	/**
	 * Returns the size of the largest value list in the row, or 0 if it has no cells.
	 */
	private int maxDataSize(RowCells rowCells) {
		
		int size=0;
		
		for (CellDataSource cellDataSource : rowCells.getCells()) {
			if(cellDataSource.getDataSource().size()>size)
			size=cellDataSource.getDataSource().size();
		}
		
		return size;
	}
	
	private Object evaluateVar(String value,Map<String, Object> map) {
		Object result = null;
		try {
			//strip the three-character tag prefix and the closing bracket
			String xpath =value.substring(3, value.length()-1);
			JXPathContext jxpath=newContext(map);
			
			// Any exception, such as a malformed path or a missing key, is swallowed and leaves
			// result null.
			result= jxpath.getValue(xpath);
		} catch (Exception e) {
		}
		
		return result;
	}
	
	private List<Object> evaluateArray(String value,Map<String, Object> map) {
				
		List<Object> result=new ArrayList<>();
		
		try {
			//strip the three-character tag prefix and the closing bracket
			String xpath =value.substring(3, value.length()-1);
			JXPathContext jxpath=newContext(map);
			// Collects every node the path selects, in iteration order; on an error the list keeps
			// whatever was gathered before it.
			Iterator<Object> res_it= jxpath.iterate(xpath);
			while(res_it.hasNext()) {
				result.add(res_it.next());
			}
			
		} catch (Exception e) {
		}
		
		return result;
	}

	
	private JXPathContext newContext(Map<String, Object> map) {
		JXPathContext jxpath=JXPathContext.newContext(map);
		//only the standard XPath functions, no Java extension functions
		jxpath.setFunctions(new FunctionLibrary());
		return jxpath;
	}
	
	private boolean isArrayTag(String value) {
		return value.startsWith("&=[");
		
	}
	
	
	private boolean isVarTag(String value) {
		return value.startsWith("&=(");
		
	}
	
	/**
	 * Every numeric type is written as a double parsed from its text, so a Long 42 becomes 42.0.
	 * Strings, dates and booleans are set directly, and any other type is written as its toString
	 * text. Null leaves the cell untouched, and exceptions are ignored.
	 */
	private void  writeCell(Cell cell,Object value) {
		
	
			
		try {
			if(value==null)
				return;
			
		//numeric
		if(value instanceof Integer |
			value instanceof Double |
			value instanceof Long |
			value instanceof Short |
			value instanceof Float

			) {
			
			cell.setCellValue(Double.parseDouble(value.toString()));
		}else if(value instanceof String) {
			
			cell.setCellValue((String)value);
		}else if(value instanceof Date) {
			
			cell.setCellValue((Date)value);
		}else if (value instanceof Boolean) {
			cell.setCellValue((Boolean)value);
		}else {
			cell.setCellValue(value.toString());
		}
		} catch (Exception e) {
		}

	}
	
	
	//copy row style
	private Row copyRow(Sheet workbooksheet,int rowindex,Row row) {
		
		// The target row index has already been freed by shiftRows in updateArray. Only cell
		// styles are copied here; values are written afterwards by the caller.
		Row row_next = workbooksheet.createRow(rowindex);
		
		//Create new row and copy the style of the reference row.
		Iterator<Cell> rwit=row.cellIterator();
		
		while(rwit.hasNext()) {
			Cell obj=rwit.next();
			Cell inscell=row_next.createCell(obj.getColumnIndex());
			inscell.setCellStyle(obj.getCellStyle());
			
		}
		
		return row_next;
		
	}
	
	
}
