/*
 * Appends one recipe run's data table to an Excel workbook, one row per data row, each prefixed by
 * the repository origin, path and branch read from the run's scm.properties. exportData loads the
 * existing output workbook if there is one and wraps it in a streaming workbook. It then finds the
 * table, reuses or creates its sheet, appends rows after the last existing one and rewrites the
 * whole output file. Because earlier content is loaded first, repeated calls against the same
 * output file accumulate rows in one sheet per table. All settings come from the Study passed to
 * the constructor.
 */
package io.moderne.modjava.bazel;

import io.moderne.commons.Icons;
import io.moderne.commons.recipe.StoredDataTable;
import io.moderne.modjava.commands.Study;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openrewrite.config.ColumnDescriptor;
import org.openrewrite.config.DataTableDescriptor;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Holds no state beyond the Study, so each exportData call reads the output file again from disk.
 */
@EqualsAndHashCode
@RequiredArgsConstructor
public final class StudyRunner {

    private final Study study;

    @SneakyThrows
    public void exportData(ProgressBar progressBar) {
        XSSFWorkbook workbook = loadOutputWorkbook();
        // A null workbook from a missing file makes the streaming workbook start empty; 1000 is
        // the number of rows kept in memory before older ones are flushed to temporary files.
        SXSSFWorkbook streamingWorkbook = new SXSSFWorkbook(workbook, 1000);
        try (streamingWorkbook) {
            Path recipeRunDir = study.runDir.resolve(study.recipeRun);
            Path scmPath = recipeRunDir.resolve("fragments").resolve("scm.properties");
            // A run without scm.properties is skipped before anything is written, so the output
            // file is left untouched.
            if (!Files.exists(scmPath)) {
                progressBar.intermediateResult(Icons.WARNING + " The run directory for this repository is corrupt (missing scm.properties), skipping");
                return;
            }

            Properties scmProperties = new Properties();
            try (InputStream in = Files.newInputStream(scmPath)) {
                scmProperties.load(in);
            }

            // The names of data tables can be specified in two ways, one with recipe name as a prefix and
            // one without recipe name as a prefix.
            StoredDataTable table = findDataTable(recipeRunDir);
            if (table == null) {
                progressBar.intermediateResult(Icons.SUCCESS + " Did not produce any rows for this data table");
                return;
            }

            // Excel caps sheet names at 31 characters; this truncation must match createSheet's so
            // that a later call finds the sheet an earlier one made.
            String sheetName = table.getDescriptor().getDisplayName().length() <= 31
                    ? table.getDescriptor().getDisplayName()
                    : table.getDescriptor().getDisplayName().substring(0, 31);

            SXSSFSheet sheet = streamingWorkbook.getSheet(sheetName);
            if (sheet == null) {
                sheet = createSheet(streamingWorkbook, table.getDescriptor());
            }

            // New rows go after both the rows loaded from the file and those already in the
            // streaming window; rowsAdded is incremented before each write, so the first data row
            // lands at lastRowNum + 1.
            int lastRowNum = sheet.getWorkbook().getXSSFWorkbook().getSheet(sheet.getSheetName()).getLastRowNum() + sheet.getLastRowNum() + 1;

            int rowsAdded = 0;
            for (Map<String, Object> rowMap : table.getRowData()) {
                rowsAdded++;
                // Stops before Excel's limit of 1,048,576 rows. Example: with 10 rows and the
                // limit reached at the fourth, remainingRows is 10 - 4 + 1 = 7, which counts the
                // row that was not written.
                if (lastRowNum + rowsAdded < 1048575) {
                    writeRow(rowMap, lastRowNum, rowsAdded, sheet, scmProperties);
                } else {
                    int remainingRows = table.getRowData().size() - rowsAdded + 1;
                    progressBar.intermediateResult(Icons.WARNING + " Truncated " + remainingRows +
                            " rows that exceeded the maximum Excel row limit.");
                    break;
                }
            }

            try {
                // Auto-sizing needs the column tracking that createSheet turns on, so a sheet loaded
                // from an earlier file is left as it is. The header row may already be flushed, so
                // the columns are counted from the descriptor. A failure only costs a warning.
                if (sheet.getLastRowNum() > 0 && sheet.isColumnTrackedForAutoSizing(0)) {
                    for (int i = 0; i < 3 + table.getDescriptor().getColumns().size(); i++) {
                        sheet.autoSizeColumn(i);
                    }
                }
            } catch (Throwable t) {
                progressBar.intermediateResult(Icons.WARNING + " Unable to auto-size '" + sheetName + "' columns");
            }

            progressBar.intermediateResult(Icons.SUCCESS + " Added " + table.getRowData().size() + " rows");

            // The output file is rewritten in full, including the sheets loaded at the start, only
            // when at least one row was taken from the table.
            if (rowsAdded > 0) {
                try (OutputStream os = Files.newOutputStream(study.outputFile)) {
                    streamingWorkbook.write(os);
                    os.flush();
                }

                // Clean up the underlying temporary files used by SXSSFWorkbook
                streamingWorkbook.dispose();
            }
        }
    }

    /**
     * Returns null when the output file is missing, so the first run starts a fresh workbook. Any
     * other read error is thrown, so an existing file is never overwritten with a fresh workbook.
     */
    @SneakyThrows
    private @Nullable XSSFWorkbook loadOutputWorkbook() {
        // Load the existing workbook once and work with the streaming version
        XSSFWorkbook workbook = null;
        try {
            workbook = new XSSFWorkbook(Files.newInputStream(study.outputFile));
        } catch (NoSuchFileException ignored) {
        }
        return workbook;
    }

    /**
     * Looks for an exact name match first and falls back to names ending in '.' plus the wanted
     * name, so 'a.b.Table' matches 'Table'. Within each pass the last match in load order wins;
     * null means nothing matched.
     */
    private @Nullable StoredDataTable findDataTable(Path recipeRunDir) {
        List<StoredDataTable> tables = StoredDataTable.loadAll(recipeRunDir);

        StoredDataTable table = null;
        for (StoredDataTable t : tables) {
            if (t.getName().equals(study.dataTableName)) {
                table = t;
            }
        }

        if (table == null) {
            for (StoredDataTable t : tables) {
                if (t.getName().endsWith("." + study.dataTableName)) {
                    table = t;
                }
            }
        }
        return table;
    }

    /**
     * Writes the three repository cells, then one cell per map value in the map's iteration order,
     * at row index lastRowNum + rowsAdded.
     */
    private static void writeRow(Map<String, Object> rowMap, int lastRowNum, int rowsAdded, SXSSFSheet sheet, Properties scmProperties) {
        Row row = sheet.createRow(lastRowNum + rowsAdded);

        int cellNum = 0;

        row.createCell(cellNum++).setCellValue(scmProperties.getProperty("origin", ""));
        row.createCell(cellNum++).setCellValue(scmProperties.getProperty("path", ""));
        row.createCell(cellNum++).setCellValue(scmProperties.getProperty("branch", ""));

        for (Object value : rowMap.values()) {
            Cell cell = row.createCell(cellNum++);
            // A null value still takes its cell and leaves it blank, so later values stay in their
            // columns.
            if (value == null) {
                continue;
            }

            if (value instanceof Number) {
                // Numbers of any type are stored as doubles, Excel's only numeric cell type.
                cell.setCellValue(((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                cell.setCellValue((Boolean) value);
            } else {
                String stringValue = value.toString();
                // Excel limits a cell to 32,767 characters, so longer text is cut to its first
                // 32,767.
                if (stringValue.length() > 32_767) {
                    stringValue = stringValue.substring(0, 32_767);
                }
                cell.setCellValue(stringValue);
            }
        }
    }

    private static @NotNull SXSSFSheet createSheet(SXSSFWorkbook streamingWorkbook, DataTableDescriptor dataTableDescriptor) {
        String sheetName = dataTableDescriptor.getDisplayName().length() <= 31
                ? dataTableDescriptor.getDisplayName()
                : dataTableDescriptor.getDisplayName().substring(0, 31);

        SXSSFSheet sheet = streamingWorkbook.createSheet(sheetName);
        // Tracking must start before any rows are written, since flushed rows can no longer be
        // measured; exportData checks this tracking before it auto-sizes.
        sheet.trackAllColumnsForAutoSizing();

        // Create header row
        Row headerRow = sheet.createRow(0);

        // Add bold style
        CellStyle boldStyle = streamingWorkbook.createCellStyle();
        boldStyle.setFillForegroundColor(new XSSFColor(
                new byte[]{(byte) 230, (byte) 234, (byte) 255}, // #e6eaff
                new DefaultIndexedColorMap()));
        boldStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Font font = streamingWorkbook.createFont();
        font.setBold(true);
        boldStyle.setFont(font);

        // Create header cells
        Cell originCell = headerRow.createCell(0);
        originCell.setCellValue("repositoryOrigin");
        originCell.setCellStyle(boldStyle);

        Cell pathCell = headerRow.createCell(1);
        pathCell.setCellValue("repositoryPath");
        pathCell.setCellStyle(boldStyle);

        Cell branchCell = headerRow.createCell(2);
        branchCell.setCellValue("repositoryBranch");
        branchCell.setCellStyle(boldStyle);

        int cellNum = 3;
        for (ColumnDescriptor column : dataTableDescriptor.getColumns()) {
            Cell cell = headerRow.createCell(cellNum++);
            cell.setCellValue(column.getName());
            cell.setCellStyle(boldStyle);
        }
        return sheet;
    }

    @Override
    public String toString() {
        return "StudyImpl(study=" + study + ")";
    }
}
