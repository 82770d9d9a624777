/*
 * Wraps the JDBC result set of a QueryStatement as a single-use iterator that turns each row into
 * an object through an InstanceCreator. The constructor runs the query and calls advance once, so
 * the first row is already converted before any iterator is requested. Each next() hands out that
 * prefetched object and reads one row ahead. The result set closes itself after the last row, or
 * when close() is called. Only one iterator may be taken.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.io.Closeable;
import java.sql.ResultSet;
import java.util.Iterator;

import com.google.common.base.Throwables;

/**
 * A Query result iterator which can optionally convert rows into Java pojos
 * 
 * @param <T>
 *            The type of object to create or null if not given.
 */
public class Results<T> implements Iterable<T>, Closeable {
	QueryStatement stmt;
	ResultSet rs;
	InstanceCreator<T> instanceCreator;
	/**
	 * True while instance holds a converted row not yet returned by next().
	 */
	boolean hasNext;
	T instance;
	boolean iteratorReturned = false;

	Results(QueryStatement stmt, Class<T> klass) {
		this.stmt = stmt;
		this.rs = stmt.executeQuery();
		this.instanceCreator = new InstanceCreator<T>(klass);
		advance();
	}

	/**
	 * Reads one row ahead, converting it or closing the result set once rows run out.
	 */
	private void advance() {
		try {
			hasNext = rs.next();
		} catch (Exception e) {
			Throwables.propagate(e);
		}
		if (hasNext) {
			instance = instanceCreator.getInstance(rs);
		} else {
			try {
				rs.close();
			} catch (Exception e) {
				Throwables.propagate(e);
			}
		}
	}

	class ResultIterator implements Iterator<T> {
		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public T next() {
			T result = null;
			if (hasNext) {
				result = instance;
				advance();
			} else {
				throw new RuntimeException("Next called when no next");
			}
			return result;
		}

		@Override
		public void remove() {
			throw new RuntimeException("Not implemented");
		}
	}

	@Override
	public void close() {
		try {
			rs.close();
		} catch (Exception e) {
			Throwables.propagate(e);
		}
	}

	@Override
	public Iterator<T> iterator() {
		if (iteratorReturned) {
			throw new RuntimeException(
					"Cannot return multiple iterators, not supported");
		} else {
			iteratorReturned = true;
			return new ResultIterator();
		}
	}
}
