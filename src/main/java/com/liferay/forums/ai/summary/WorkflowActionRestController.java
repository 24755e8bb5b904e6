/*
 * Accepts the POSTed body, parses it as JSON and passes it to SummaryJob.saveResult. It answers
 * 200 once the call returns and 500 when parsing or saving throws, logging only the exception
 * message. A payload without thread or site ids also gets 200, because saveResult ignores it
 * without throwing.
 */
package com.liferay.forums.ai.summary;

import com.liferay.client.extension.util.spring.boot3.BaseRestController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Receives the workflow action call that carries a generated summary and
 * hands it to SummaryJob.saveResult.
 */
@RequestMapping("/workflow/action/summary")
@RestController
public class WorkflowActionRestController extends BaseRestController {

	@PostMapping
	public ResponseEntity<String> post(@RequestBody String json) {
		try {
			_summaryJob.saveResult(new JSONObject(json));

			return new ResponseEntity<>(HttpStatus.OK);
		}
		catch (Exception exception) {
			_log.error(
				"Unable to save a summary from the workflow: " +
					exception.getMessage());

			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	private static final Log _log = LogFactory.getLog(
		WorkflowActionRestController.class);

	@Autowired
	private SummaryJob _summaryJob;

}
