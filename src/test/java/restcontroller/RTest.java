/*
 * Checks the API ID consistency report. DuplicateApi gives two @API methods the same apiversion
 * class. The test runs R.main with standard error captured and expects it to throw. It then
 * expects the captured text to name the reused class and ID10001001, but not ID10000101.
 */
package restcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;
import common.annotation.API;

public class RTest {
	/**
	 * 两个接口使用同一个接口ID
	 */
	public static class DuplicateApi extends Controller {
		public DuplicateApi(JSONObject content) throws YosException {
			super(content);
		}

		@API(title = "重复ID接口1", apiversion = R.ID10000100.v1.class)
		public String first() {
			return "";
		}

		@API(title = "重复ID接口2", apiversion = R.ID10000100.v1.class)
		public String second() {
			return "";
		}
	}

	@Test
	public void idCheckReportsUnusedAndDuplicatedIds() {
		PrintStream err = System.err;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Standard error is redirected so the printed report can be read back afterwards. The
		// finally block puts the old stream back even when an assertion error passes through
		// uncaught.
		System.setErr(new PrintStream(output));
		try {
			R.main(new String[0]);
			fail();
		} catch (Exception e) {
			assertEquals("存在错误的接口ID", e.getMessage());
		} finally {
			System.setErr(err);
		}
		String report = output.toString();
		assertTrue(report, report.contains("class restcontroller.R$ID10000100$v1被重复使用"));
		assertTrue(report, report.contains("ID10001001 没有被使用！"));
		assertTrue(report, !report.contains("ID10000101 没有被使用！"));
	}
}
