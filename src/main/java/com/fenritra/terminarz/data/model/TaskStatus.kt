/*
 * Workflow states a task can hold; Task defaults to DO_ZROBIENIA.
 */
package com.fenritra.terminarz.data.model

enum class TaskStatus { DO_ZROBIENIA, W_TRAKCIE, ZABLOKOWANE, ZROBIONE }
