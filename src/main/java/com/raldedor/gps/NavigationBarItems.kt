/*
 * Fills a navigation bar row with four tabs that share one page state. Each tab shows as selected
 * when the state equals its Page value, and clicking a tab writes that value. The bar and whatever
 * screen reads the same state therefore change together.
 */
package com.raldedor.gps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.NavigationBarItems(page: MutableState<Page>) {
    // Each item repeats this compare-and-assign pattern. A Page value with no item here leaves
    // every tab unselected. Icons pass a null description, so the label text names the item.
    NavigationBarItem(
        selected = page.value == Page.MAPA,
        onClick  = { page.value = Page.MAPA },
        icon     = { Icon(Icons.Default.Map, null) },
        label    = { Text("Mapa") }
    )

    NavigationBarItem(
        selected = page.value == Page.BRUJULA,
        onClick  = { page.value = Page.BRUJULA },
        icon     = { Icon(Icons.Default.Explore, null) },
        label    = { Text("Brújula") }
    )

    NavigationBarItem(
        selected = page.value == Page.RADAR,
        onClick  = { page.value = Page.RADAR },
        icon     = { Icon(Icons.Default.Radar, null) },
        label    = { Text("Radar") }
    )

    // The order of these calls sets the left-to-right tab order.
    NavigationBarItem(
        selected = page.value == Page.MENU,
        onClick  = { page.value = Page.MENU },
        icon     = { Icon(Icons.Default.Menu, null) },
        label    = { Text("Menú") }
    )
}
