/*
 * Tests ExcelTemplate, which fills cells holding "&=(path)" with one value and repeats a row
 * holding "&=[path]" once per list element, reading values from a context map. Each test builds a
 * workbook with the sheet helper, fills a context, calls setContext and then process, and reads
 * cells back. The tests cover a workbook loaded from a stream, a workbook passed in directly, and
 * both the xlsx and xls formats.
 */
package com.solroro.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

public class ExcelTemplateTest {

	//one row a line, one cell a column
	private Sheet sheet(Workbook wb, String name, String[]... rows) {
		Sheet sheet = wb.createSheet(name);
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++)
				row.createCell(c).setCellValue(rows[r][c]);
		}
		return sheet;
	}

	/**
	 * The price is stored as an Integer so that the filled cell comes out numeric rather than
	 * text.
	 */
	private Map<String, Object> item(String name, int price) {
		Map<String, Object> item = new HashMap<>();
		item.put("name", name);
		item.put("price", price);
		return item;
	}

	/**
	 * Reads any cell type through toString, and throws NullPointerException if the row or cell
	 * does not exist.
	 */
	private String text(Sheet sheet, int r, int c) {
		return sheet.getRow(r).getCell(c).toString();
	}

	@Test
	public void streamTemplateIsFilledAndSaved() throws Exception {
		Workbook wb = new XSSFWorkbook();
		sheet(wb, "one", new String[] { "&=(title)" });
		sheet(wb, "two", new String[] { "&=[names]" });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		// Reads the template back from bytes so that the stream constructor is exercised.
		ExcelTemplate template = new ExcelTemplate(new ByteArrayInputStream(out.toByteArray()));
		Map<String, Object> context = new HashMap<>();
		context.put("title", "Report");
		context.put("names", Arrays.asList("a", "b"));
		template.setContext(context);
		template.process();
		// A fresh buffer, so the saved bytes hold only the processed workbook.
		out = new ByteArrayOutputStream();
		template.getWorkbook().write(out);
		Workbook saved = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Report", text(saved.getSheet("one"), 0, 0));
		assertEquals("a", text(saved.getSheet("two"), 0, 0));
		assertEquals("b", text(saved.getSheet("two"), 1, 0));
		// process sets the recalculation flag on both sheets here, not just on the sheets it
		// changed.
		assertTrue(saved.getSheet("one").getForceFormulaRecalculation());
		assertTrue(saved.getSheet("two").getForceFormulaRecalculation());
		//an unreadable stream reports its cause
		InputStream unreadable = new InputStream() {
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		};
		// The constructor wraps the IOException in an UncheckedIOException and keeps it as the
		// cause.
		assertEquals("unreadable", assertThrows(UncheckedIOException.class, () -> new ExcelTemplate(unreadable)).getCause().getMessage());
	}

	@Test
	public void singleValuesAreTyped() {
		Workbook wb = new XSSFWorkbook();
		// Cells 0 to 6 hold a string, an integer, a map field, a boolean, a count, a missing key
		// and a Java method call.
		Sheet sheet = sheet(wb, "s", new String[] { "&=(title)", "&=(count)", "&=(order/name)", "&=(paid)",
				"&=(count(items))", "&=(missing)", "&=(java.lang.System.getProperty('user.home'))" });
		Map<String, Object> context = new HashMap<>();
		context.put("title", "Report");
		context.put("count", 7);
		context.put("order", item("A-1", 1));
		context.put("paid", true);
		context.put("items", Arrays.asList(item("a", 1), item("b", 2)));
		ExcelTemplate template = new ExcelTemplate(wb);
		template.setContext(context);
		template.process();
		assertEquals("Report", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals(7.0, sheet.getRow(0).getCell(1).getNumericCellValue());
		assertEquals("A-1", text(sheet, 0, 2));
		assertTrue(sheet.getRow(0).getCell(3).getBooleanCellValue());
		// count() over the two-element list yields the number 2.0.
		assertEquals(2.0, sheet.getRow(0).getCell(4).getNumericCellValue());
		// A key absent from the context leaves the marker text in the cell.
		assertEquals("&=(missing)", text(sheet, 0, 5));
		// The method-call expression is not run, and its marker stays as written.
		assertEquals("&=(java.lang.System.getProperty('user.home'))", text(sheet, 0, 6));
	}

	@Test
	public void listRowRepeatsWithStyleAndMovesRowsDown() {
		Workbook wb = new XSSFWorkbook();
		Sheet sheet = sheet(wb, "s", new String[] { "Name", "Price" }, new String[] { "&=[items/name]", "&=[items/price]" },
				new String[] { "&=[empty]" }, new String[] { "Total" });
		CellStyle bold = wb.createCellStyle();
		sheet.getRow(1).getCell(0).setCellStyle(bold);
		Map<String, Object> context = new HashMap<>();
		context.put("items", Arrays.asList(item("a", 1), item("b", 2)));
		context.put("empty", Arrays.asList());
		ExcelTemplate template = new ExcelTemplate(wb);
		template.setContext(context);
		template.process();
		assertEquals("a", text(sheet, 1, 0));
		assertEquals(1.0, sheet.getRow(1).getCell(1).getNumericCellValue());
		assertEquals("b", text(sheet, 2, 0));
		assertEquals(2.0, sheet.getRow(2).getCell(1).getNumericCellValue());
		// The generated second row takes the style index of the template row.
		assertEquals(bold.getIndex(), sheet.getRow(2).getCell(0).getCellStyle().getIndex());
		assertEquals("Total", text(sheet, 3, 0));
		// Two items fill rows 1 and 2 (one extra row), and the empty list's row is removed (one
		// fewer row), so Total stays at row 3.
		assertEquals(3, sheet.getLastRowNum());
	}

	@Test
	public void xlsFillsEveryListRow() {
		Workbook wb = new HSSFWorkbook();
		Sheet sheet = sheet(wb, "s", new String[] { "Name", "Price" }, new String[] { "&=[items/name]", "&=[items/price]" },
				new String[] { "&=[notes]" }, new String[] { "&=[empty]" }, new String[] { "Signed" });
		Map<String, Object> context = new HashMap<>();
		context.put("items", Arrays.asList(item("a", 1), item("b", 2), item("c", 3)));
		context.put("notes", Arrays.asList("n1", "n2"));
		context.put("empty", Arrays.asList());
		ExcelTemplate template = new ExcelTemplate(wb);
		template.setContext(context);
		template.process();
		// Items take rows 1 to 3 (+2), notes take 4 and 5 (+1), and the empty row is dropped (-1),
		// so Signed moves from row 4 to row 6.
		assertEquals("c", text(sheet, 3, 0));
		assertEquals("n1", text(sheet, 4, 0));
		assertEquals("n2", text(sheet, 5, 0));
		assertEquals("Signed", text(sheet, 6, 0));
	}
}
