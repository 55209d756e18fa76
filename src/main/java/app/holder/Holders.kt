/*
 * Plain holders: TaskGroup bundles two to four values, and QueryContext carries an owner.
 */
package app.holder

class TaskGroup(val first: Any?, val second: Any?, val third: Any? = null, val fourth: Any? = null)

class QueryContext(val owner: Any?)
