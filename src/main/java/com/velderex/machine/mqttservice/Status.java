/*
 * The three outcomes an operation can report: success, failure or no result.
 */
package com.velderex.machine.mqttservice;

enum Status {
	OK,
	ERROR,
	NO_RESULT
}
