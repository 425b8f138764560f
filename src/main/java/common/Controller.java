/*
 * Per-request base for API handlers: it wraps the request content in a YosJSONObject and reads
 * paging from it, and setYosapi then supplies the API and fills user fields from the request's
 * user row. setSorting needs yosapi set first and leaves a sort list in pageSorting, which
 * QuerySQL.setPage reads. The export methods turn field definitions and data into a title line
 * plus value lines, render CSV or xlsx in memory and upload it to OBS, returning one row with the
 * document name and URL.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.fileupload.FileItem;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;

import common.api.YOSAPI;
import common.data.Row;
import common.data.Rows;
import common.data.db.SQLLog;
import common.parameter.parameter;
import common.parameter.properties;

public class Controller extends BaseClass {
	public YosJSONObject content;
	public int pageSize = 20;
	public int pageNumber = 1;
	public String pageSorting = "";
	public long userid = 0;
	public String username = "";
	public long departmentid = 0;
	public String siteid = "";
	public YOSAPI yosapi = null;
	public YOSAPI.YosRequest request = null;
	public List<FileItem> fileItemList = null;

	public Controller(JSONObject content) throws YosException {
		// The top-level entries are copied into an ordered map, so keys added to this.content
		// later do not reach the caller's object; nested objects are still shared.
		this.content = new YosJSONObject(new LinkedHashMap<>(content));
		if (content.containsKey("pageSize")) {
			pageSize = content.getIntValue("pageSize");
		}
		if (content.containsKey("pageNumber")) {
			pageNumber = content.getIntValue("pageNumber");
		}
	}

	public void setYosapi(YOSAPI yosapi, YOSAPI.YosRequest request) {
		this.yosapi = yosapi;
		this.request = request;
		Row userRow = request.getUserRow();
		// Without a user row the defaults remain: userid 0, departmentid 0, and empty name and
		// siteid.
		if (userRow != null) {
			userid = userRow.getLong("userid");
			username = userRow.getString("name");
			departmentid = userRow.getLong("departmentid");
			siteid = userRow.getString("siteid");
		}
	}

	/**
	 * 根据接口的列表排序方案设置排序
	 */
	public void setSorting() throws YosException {
		String methodpath = yosapi.getClazz().getName() + "." + yosapi.getMethod().getName();
		// A scheme matches on API id and version or on the handler's class.method path; when
		// several match, the lowest scheme id is used.
		Rows schemeRows = dbConnect.runSqlQuery("select sys_listsortschemeid from sys_listsortscheme where (apiid='" + yosapi.getId() + "' and apiversion='" + yosapi.getVersion() + "') or methodpath='" + methodpath + "' order by sys_listsortschemeid");
		StringBuilder sorting = new StringBuilder();
		if (schemeRows.isNotEmpty()) {
			for (Row row : dbConnect.runSqlQuery("select fieldname,sorttype from sys_listsortschememx where sys_listsortschemeid=" + schemeRows.get(0).getLong("sys_listsortschemeid") + " order by sequence")) {
				// Detail rows in sequence order give a list such as amount desc,billdate asc; with
				// no scheme, pageSorting becomes empty and setPage adds no order by.
				sorting.append(sorting.length() == 0 ? "" : ",").append(row.getString("fieldname")).append(" ").append(row.getString("sorttype"));
			}
		}
		pageSorting = sorting.toString();
	}

	public void setrequestFileItemList(List<FileItem> fileItemList) {
		this.fileItemList = fileItemList;
	}

	public ReturnObject_Suc getSucReturnObject() {
		return new ReturnObject_Suc();
	}

	public ReturnObject_Err getErrReturnObject() {
		return new ReturnObject_Err();
	}

	public ArrayList<SQLLog> getSQLLog() {
		return dbConnect.getSQLLog();
	}

	/**
	 * 清空内存中的登录用户，下次请求时重新加载
	 */
	public void loguserout() {
		parameter.tokenlist.clear();
		parameter.usersiteIdList.clear();
		parameter.tokenSessionidlist.clear();
	}

	/**
	 * 导出内容：首行为各字段标题，其后每行为各字段的值
	 */
	private List<List<Object>> exportLines(JSONArray exportFields, JSONArray data) {
		List<List<Object>> lines = new ArrayList<>();
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < exportFields.size(); i++) {
			titles.add(exportFields.getJSONObject(i).getString("title"));
		}
		lines.add(titles);
		for (int r = 0; r < data.size(); r++) {
			List<Object> line = new ArrayList<>();
			// Each data row is read by fieldname in exportFields order, so values line up under
			// the titles; a missing key yields null.
			for (int i = 0; i < exportFields.size(); i++) {
				line.add(data.getJSONObject(r).get(exportFields.getJSONObject(i).getString("fieldname")));
			}
			lines.add(line);
		}
		return lines;
	}

	/**
	 * 导出CSV文件并上传至OBS
	 */
	public Rows uploadCSVToObs(String name, JSONArray exportFields, JSONArray data) throws Exception {
		// Begins with the U+FEFF byte-order mark; lines are separated by CRLF, with none after the
		// last.
		StringBuilder csv = new StringBuilder("\uFEFF");
		List<List<Object>> lines = exportLines(exportFields, data);
		for (int l = 0; l < lines.size(); l++) {
			List<Object> line = lines.get(l);
			csv.append(l == 0 ? "" : "\r\n");
			for (int i = 0; i < line.size(); i++) {
				csv.append(i == 0 ? "" : ",").append(csvValue(line.get(i)));
			}
		}
		return uploadToObs(name + ".csv", new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private String csvValue(Object object) {
		String value = object == null ? "" : object.toString();
		// Null becomes an empty field; a value holding a comma, double quote, CR or LF is wrapped
		// in quotes with inner quotes doubled, so x,"y" is written as "x,""y""".
		return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}

	/**
	 * 导出Excel文件并上传至OBS
	 */
	public Rows uploadEasyExcelToObs(String name, String sheet, JSONArray exportFields, JSONArray data) throws Exception {
		List<List<Object>> lines = exportLines(exportFields, data);
		List<List<String>> head = new ArrayList<>();
		// Each title becomes a one-element list, giving EasyExcel a single header row.
		for (Object title : lines.get(0)) {
			head.add(Collections.singletonList((String) title));
		}
		List<List<Object>> list = lines.subList(1, lines.size());
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		EasyExcel.write(outputStream).head(head).sheet(sheet).doWrite(list);
		return uploadToObs(name + ".xlsx", new ByteArrayInputStream(outputStream.toByteArray()));
	}

	private Rows uploadToObs(String document, InputStream inputStream) throws Exception {
		ObsConfiguration config = new ObsConfiguration();
		config.setEndPoint(properties.get("obs.endpoint"));
		config.setPathStyle(true);
		// Endpoint, keys and bucket are read from properties on every call, and try-with-resources
		// closes the client after the single upload.
		try (ObsClient obsClient = new ObsClient(properties.get("obs.ak"), properties.get("obs.sk"), config)) {
			// The object key is the file name itself, so exporting under the same name writes to
			// the same key.
			String url = obsClient.putObject(properties.get("obs.bucket"), document, inputStream).getObjectUrl();
			Row row = new Row();
			row.put("document", document);
			row.put("url", url);
			Rows rows = new Rows();
			rows.add(row);
			return rows;
		}
	}
}
