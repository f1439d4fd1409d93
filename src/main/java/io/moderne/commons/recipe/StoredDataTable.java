/*
 * Turns a recipe's data table rows into maps keyed by column name, in the descriptor's column
 * order, and writes or reads each table as a JSON file named after the table. of builds an
 * instance from a live table, store writes it under data-tables, and loadAll reads every such file
 * back in file-name order. The one shared mapper serves all three and reads constructor parameter
 * names when deserializing.
 */
package io.moderne.commons.recipe;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Value;

import org.openrewrite.DataTable;
import org.openrewrite.config.ColumnDescriptor;
import org.openrewrite.config.DataTableDescriptor;
import org.openrewrite.internal.RecipeIntrospectionUtils;

/**
 * A data table of a recipe run, stored as one JSON file in the run directory's data-tables folder.
 */
@Value
public class StoredDataTable {
    /**
     * With FAIL_ON_UNKNOWN_PROPERTIES off, a JSON file that has extra fields still loads, and the
     * extras are dropped.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The data table's name, e.g. org.openrewrite.table.SourcesFileResults.
     */
    String name;

    DataTableDescriptor descriptor;

    /**
     * Each row's values in the order of the descriptor's columns.
     */
    List<Map<String, Object>> rowData;

    public static StoredDataTable of(DataTable<?> dataTable, List<?> rows) {
        DataTableDescriptor descriptor = RecipeIntrospectionUtils.dataTableDescriptorFromDataTable(dataTable);
        List<Map<String, Object>> rowData = new ArrayList<>(rows.size());
        for (Object row : rows) {
            // convertValue passes the row object through Jackson, so the keys are the row's
            // property names as Jackson sees them.
            Map<String, Object> values = mapper.convertValue(row, new TypeReference<Map<String, Object>>() {
            });
            // A LinkedHashMap keeps insertion order, so the stored JSON lists columns in
            // descriptor order; a column missing from the row gets null, and row properties with
            // no matching column are dropped.
            Map<String, Object> ordered = new LinkedHashMap<>();
            for (ColumnDescriptor column : descriptor.getColumns()) {
                ordered.put(column.getName(), values.get(column.getName()));
            }
            rowData.add(ordered);
        }
        return new StoredDataTable(dataTable.getName(), descriptor, rowData);
    }

    public void store(Path recipeRunDir) {
        try {
            // createDirectories also succeeds when the folder already exists, so several tables
            // can be stored into the same run directory.
            Path dir = Files.createDirectories(recipeRunDir.resolve("data-tables"));
            // A table with the same name as one already stored overwrites its file.
            mapper.writeValue(dir.resolve(name + ".json").toFile(), this);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every data table stored in the run directory; none when it has no data-tables folder.
     */
    public static List<StoredDataTable> loadAll(Path recipeRunDir) {
        Path dir = recipeRunDir.resolve("data-tables");
        // A run that stored no tables yields an empty, mutable list instead of an exception.
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting the paths fixes the order, so a.json comes before b.json; one unreadable
            // file fails the whole load.
            return files.filter(p -> p.toString().endsWith(".json"))
                    .sorted()
                    .map(p -> {
                        try {
                            return mapper.readValue(p.toFile(), StoredDataTable.class);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    })
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
