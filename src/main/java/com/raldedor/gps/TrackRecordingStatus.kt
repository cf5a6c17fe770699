package com.raldedor.gps

// ── Enums ─────────────────────────────────────────────────────────────────────

enum class TrackRecordingStatus { IDLE, RECORDING, PAUSED }
