/*
 * Converts a MultiPaneState to newline-separated text and back. encode writes a header line
 * holding the version, active slot and visible count, then one line per pane entry, per slot in
 * PaneSlot order, within the depth, line-length and line-count caps. decode checks the header
 * prefix and version, reads the header's key=value parts, groups parseable entry lines by slot
 * into PaneStacks and counts rejected lines. escape and unescape handle the field text, and
 * peekHasEntries scans lines without decoding.
 */
package com.cyrovio.schedule.core.domain.adaptive

object PaneStateCodec {
    /**
     * decode returns an empty state with ok=false for any header version other than this one.
     */
    const val Version = 1
    private const val HeaderPrefix = "adaptive-panes/"
    private const val MaxLines = 64
    private const val MaxLineLength = 4096
    private const val FieldSeparator = '|'
    private const val EntryPrefix = ""

    fun encode(state: MultiPaneState): String {
        val lines = mutableListOf<String>()
        // Example header for a two-pane state: adaptive-panes/1;active=Secondary;expanded=2.
        lines += "$HeaderPrefix$Version;active=${state.active.name};expanded=${state.visibleCount}"
        PaneSlot.entries.forEach { slot ->
            val stack = state.stacks[slot] ?: PaneStack.Empty
            // take keeps only the first MaxPaneDepth (16) entries in each stack's entries order
            // and skips the rest.
            stack.entries.take(MaxPaneDepth).forEach { entry ->
                val line = buildString {
                    append(EntryPrefix)
                    append(slot.name).append(FieldSeparator)
                    append(escape(entry.key.stableId)).append(FieldSeparator)
                    append(escape(entry.title)).append(FieldSeparator)
                    append(escape(entry.route)).append(FieldSeparator)
                    append(escape(entry.payload.orEmpty())).append(FieldSeparator)
                    // A negative scroll offset is written as 0, so decode never sees a negative
                    // value here.
                    append(entry.scrollOffset.coerceAtLeast(0)).append(FieldSeparator)
                    append(entry.flags.joinToString(",") { it.name })
                }
                // Truncating at MaxLineLength can cut off trailing fields such as the flags.
                lines += line.take(MaxLineLength)
            }
        }
        // The header comes first, so the 64-line cap keeps it plus at most 63 entry lines, in slot
        // enumeration order.
        return lines.take(MaxLines).joinToString(separator = "\n")
    }

    fun decode(raw: String?): RestoreResult {
        // Null or blank input gives an empty state, ok=false and zero dropped lines.
        if (raw.isNullOrBlank()) {
            return RestoreResult(MultiPaneState.Empty, false, 0, "没有保存的状态")
        }
        // Lines past MaxLines are ignored and are not counted in droppedLines.
        val lines = raw.split('\n').take(MaxLines)
        val headerLine = lines.firstOrNull()?.trim().orEmpty()
        if (!headerLine.startsWith(HeaderPrefix)) {
            return RestoreResult(MultiPaneState.Empty, false, lines.size, "版本头不匹配")
        }
        val headerParts = headerLine.removePrefix(HeaderPrefix).split(';')
        // A missing or non-numeric version becomes 0, which never equals Version, so the input is
        // rejected.
        val version = headerParts.firstOrNull()?.toIntOrNull() ?: 0
        if (version != Version) {
            return RestoreResult(
                state = MultiPaneState.Empty,
                ok = false,
                droppedLines = lines.size,
                error = "不支持的版本 $version",
            )
        }
        var active = PaneSlot.Primary
        var expanded = 1
        headerParts.drop(1).forEach { part ->
            val key = part.substringBefore('=', "")
            // Because the fallback is empty, a part without '=' gets an empty key and value and
            // matches no branch.
            val value = part.substringAfter('=', "")
            // An unknown active name falls back to Primary, and expanded is clamped to 1..3:
            // expanded=5 gives 3 and expanded=x gives 1.
            when (key) {
                "active" -> active = value.runCatching { PaneSlot.valueOf(value) }.getOrDefault(PaneSlot.Primary)
                "expanded" -> expanded = value.toIntOrNull()?.coerceIn(1, 3) ?: 1
            }
        }

        // The linked map keeps slots in first-seen order.
        val grouped = linkedMapOf<PaneSlot, MutableList<PaneEntry>>()
        var dropped = 0
        // Blank lines are skipped and are not counted as dropped.
        lines.drop(1).forEach { line ->
            if (line.isBlank()) return@forEach
            val parts = line.split(FieldSeparator)
            if (parts.size < 8 || parts[0] != EntryPrefix) {
                dropped += 1
                return@forEach
            }
            val slot = runCatching { PaneSlot.valueOf(parts[1]) }.getOrNull()
            if (slot == null) {
                dropped += 1
                return@forEach
            }
            val key = unescape(parts[2])
            val title = unescape(parts[3])
            val route = unescape(parts[4])
            // A blank payload is restored as null, the reverse of encode's orEmpty.
            val payload = unescape(parts[5]).takeIf { it.isNotBlank() }
            // Offset examples: -5 becomes 0, and abc becomes 0.
            val offset = parts[6].toIntOrNull()?.coerceAtLeast(0) ?: 0
            // Unknown flag names are discarded silently and do not count as dropped.
            val flags = parts[7].split(',')
                .mapNotNull { runCatching { PaneFlag.valueOf(it.trim()) }.getOrNull() }
                .toSet()
            val entry = PaneEntry(
                key = PaneKey.of(key),
                title = title,
                route = route,
                payload = payload,
                scrollOffset = offset,
                flags = flags
            ).normalized()
            grouped.getOrPut(slot) { mutableListOf() } += entry
        }

        // Slots whose restored stack is empty are left out of the state.
        val restoredStacks = grouped.mapValues { (_, entries) ->
            PaneStack.restored(entries)
        }.filterValues { it.isNotEmpty }

        val decoded = MultiPaneState(
            stacks = restoredStacks,
            active = active,
            expandedPanes = expanded,
        )
        // An active slot whose order is not below the expanded count falls back to Primary.
        val corrected = decoded.copy(
            active = if (active.order < expanded) active else PaneSlot.Primary
        )
        return RestoreResult(
            state = corrected,
            ok = true,
            droppedLines = dropped,
            error = if (dropped > 0) "$dropped" else null
        )
    }

    fun peekHasEntries(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        // Only each line's prefix is tested, so the header and version are not checked.
        return raw.lineSequence().any { it.startsWith(EntryPrefix) }
    }

    internal fun escape(value: String): String = buildString {
        value.forEach { ch ->
            when (ch) {
                FieldSeparator -> append("")
                ';' -> append("")
                '=' -> append("")
                '+' -> append("")
                '\n', '\r' -> append("")
                '%' -> append("%25")
                else -> if (ch.code < 0x20) {
                    // Control characters below 0x20 become % plus two uppercase hex digits, so a
                    // tab becomes %09.
                    append("%").append(ch.code.toString(16).uppercase().padStart(2, '0'))
                } else {
                    append(ch)
                }
            }
        }
    }

    internal fun unescape(value: String): String {
        if (!value.contains('%')) return value
        val sb = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val ch = value[i]
            // A % followed by a non-hex pair is kept as is, so %zz stays unchanged.
            if (ch == '%' && i + 2 < value.length) {
                val hex = value.substring(i + 1, i + 3)
                val code = hex.toIntOrNull(16)
                if (code != null) {
                    // Two hex digits decode to a character code in 0..255.
                    sb.append(code.toChar())
                    i += 3
                    continue
                }
            }
            sb.append(ch)
            i += 1
        }
        return sb.toString()
    }
}
