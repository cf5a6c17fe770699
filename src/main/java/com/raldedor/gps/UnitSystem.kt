package com.raldedor.gps

// ── Enums ─────────────────────────────────────────────────────────────────────

enum class UnitSystem { METRICO, IMPERIAL }
