/*
 * Collects Column objects for one table in insertion order and renders them as a CREATE TABLE
 * statement through toString. Columns are keyed by lower-cased name, so duplicates are rejected
 * regardless of case, and at most one column may be flagged as the distribution key. A null schema
 * name is reported as public.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;

/**
 * Helper Class to construct create table sql using Column classes
 * 
 */
public class Table {

	String schemaName;
	String tableName;
	/**
	 * Linked map keeps columns in the order added, which is their order in the generated SQL.
	 */
	Map<String, Column> columnMap = Maps.newLinkedHashMap();
	Column distKey;

	public Table(String schemaName, String tableName, List<Column> columns) {
		this.schemaName = schemaName;
		this.tableName = tableName;
		addColumns(columns);
	}

	public Table(String schemaName, String tableName, Column... columns) {
		this.schemaName = schemaName;
		this.tableName = tableName;
		addColumns(columns);
	}

	public void addColumns(Column... columns) {
		for (Column column : columns) {
			addColumn(column);
		}
	}

	public void addColumns(Iterable<Column> newColumns) {
		for (Column column : newColumns) {
			addColumn(column);
		}
	}

	public Collection<Column> getColumns() {
		return columnMap.values();
	}

	public void addColumn(Column column) {
		String columnKey = column.getName().toLowerCase();
		if (columnMap.containsKey(columnKey)) {
			throw new RuntimeException("Duplicate column name "
					+ column.getName());
		}

		// Throws when this column is flagged dist and distKey already holds one; otherwise distKey
		// stays as it was or becomes this column. Both checks run before the put, so a rejected
		// column leaves the table unchanged.
		distKey = setRequireNotAlreadyExisting(column, column.isDist(), distKey,
				"Multiple dist keys are not allowed");
		columnMap.put(columnKey, column);
	}

	private Column setRequireNotAlreadyExisting(Column newColumn,
			boolean conditionMet, Column existingColumn, String msg) {
		if (conditionMet) {
			if (existingColumn == null) {
				return newColumn;
			} else {
				throw new RuntimeException(msg);
			}
		}
		return existingColumn;
	}

	@Override
	public String toString() {
		// For example, schema null, table t and columns a and b give 'create table public.t('
		// followed by each column's text joined by ', ' and then ')'.
		StringBuffer res = new StringBuffer();
		res.append("create table " + getQualifiedTableName());
		res.append("(");
		Sep sep = new Sep(", ");
		for (Column column : columnMap.values()) {
			sep.append(res);
			res.append(column.toString());
		}
		res.append(")");
		return res.toString();
	}

	public String getQualifiedTableName() {
		return getSchemaName() + "." + getTableName();
	}

	public Column getColumn(String name) {
		// Lookup lower-cases the name, so getColumn("ID") finds a column added as "id".
		return columnMap.get(name.toLowerCase());
	}

	public String getSchemaName() {
		if (schemaName == null) {
			return "public";
		} else {
			return schemaName;
		}
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

}
