/*
 * The two pasted-source formats the import sheet accepts: HTML or JSON.
 */
package com.cyrovio.schedule.compose

internal enum class ImportSheetSource { HTML, JSON }
