/*
 * Checks how the om filters build their SQL condition strings, and how TaskRunFilter validates its
 * date range and chooses which criteria apply. Each filter starts from its defaults, setters add
 * criteria, and getFilterString is read after them. The assertions look only for fragments of the
 * result, never for the full SQL.
 */
package com.dalralin.backup.server.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.uuid.UUID;

import java.util.Date;

import org.junit.Test;

public class FiltersTest {

	@Test
	public void filtersTakeOnlyTheCriteriaThatAreSet() {
		HostsFilter filter = new HostsFilter();
		filter.setDeleted(null);
		// Clearing the deleted criterion on a fresh filter leaves no criterion, so the condition
		// is empty.
		assertEquals("", filter.getFilterString());

		filter.setHostName("o'brien");
		filter.setVolumeID(new UUID(7, 9));
		String sql = filter.getFilterString();
		// The name comes back upper-cased with its quote doubled, which is the escaping that keeps
		// a quote inside an SQL string literal.
		assertTrue(sql.contains("O''BRIEN"));
		assertTrue(sql.contains("7") && sql.contains("9"));

		filter = new HostsFilter();
		// No setter has run, so the 8 looked for can only come from the filter's default
		// criterion.
		assertTrue("deleted hosts are left out by default", filter.getFilterString().contains("8"));

		UsersFilter users = new UsersFilter();
		users.setUsername("d'arcy");
		assertTrue(users.getFilterString().contains("D''ARCY"));

		VolumesFilter volumes = new VolumesFilter();
		// Unlike HostsFilter, a fresh VolumesFilter has no default criterion.
		assertEquals("", volumes.getFilterString());
		volumes.setStoragePoolID(new UUID(3, 5));
		assertTrue(volumes.getFilterString().contains("3"));
	}

	@Test
	public void taskRunFilterChecksItsDateRange() throws Exception {
		TaskRunFilter filter = new TaskRunFilter();
		filter.setPeriodType(TaskRunFilter.DATE_RANGE);
		filter.setFromDate(new Date(2000000000000L));
		filter.setToDate(new Date(1000000000000L));
		try {
			filter.validateDateRange();
			fail("a range that ends before it starts is refused");
		} catch (InvalidDateRangeException expected) {
		}
		// -40,000,000,000,000 ms lies about 1,268 years before 1970, which is roughly the year
		// 702.
		filter.setToDate(new Date(-40000000000000L));
		try {
			filter.validateDateRange();
			fail("a year before 1000 is refused");
		} catch (InvalidDateRangeException expected) {
		}
		filter.setToDate(new Date(2100000000000L));
		// With an end after the start and a normal year, validation returns without throwing.
		filter.validateDateRange();
	}

	@Test
	public void taskRunFilterChoosesItsCriteria() {
		TaskRunFilter filter = new TaskRunFilter();
		// A state list that holds only NO_RUN_STATE turns the state criterion off.
		filter.setTaskRunStates(new int[] { TaskRunFilter.NO_RUN_STATE });
		assertFalse(filter.useTaskRunStateFilter());
		filter.setHostName("web1");
		assertTrue(filter.useHostNameFilter());
		filter.setHostID(new UUID(1, 2));
		assertFalse("the host id wins over the host name", filter.useHostNameFilter());
		filter.setUser(new User("root", "pw", "r@x", true, true, true, true, true, false));
		assertFalse("a super user sees every run", filter.useUserFilter());
		// Out-of-range values are not stored: column 99 falls back to ORDER_BY_TIME_ENDED and
		// direction 5 falls back to ORDER_DESC.
		filter.setOrderByCol(99);
		assertEquals(TaskRunFilter.ORDER_BY_TIME_ENDED, filter.getOrderByCol());
		filter.setOrderByDir(5);
		assertEquals(TaskRunFilter.ORDER_DESC, filter.getOrderByDir());
	}
}
