/*
 * Shared Compose building blocks for the app's screens: cards, a top bar, buttons, tags, pill and
 * segmented selectors, a switch, a value field and an option dialog, a two-column settings grid,
 * empty states and a rolling number. Colours are read from FxColors and corner radii and heights
 * from FxLayout. No block keeps its own selection or value. Each block draws the value it is given
 * and reports taps or picks through callbacks, so the caller must store the new value and pass it
 * back before anything changes on screen. FxValueField only reports the tap; opening a picker such
 * as FxOptionDialog is left to the caller.
 */
package top.ixredor.feixue.trainer.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import top.ixredor.feixue.trainer.ui.theme.FxColors
import top.ixredor.feixue.trainer.ui.theme.FxLayout

// 设置面板里各块（单元格 / 数值框 / 胶囊）共用的圆角。
private val BlockShape = RoundedCornerShape(10.dp)

/**
 * 内容卡片：随皮肤的卡片底 + 发丝描边，内容纵向排列；[padding] 与 [cornerDp] 以 dp 计。
 */
@Composable
fun FxCard(
    modifier: Modifier = Modifier,
    padding: Int = 16,
    cornerDp: Int = 14,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card fills the width it is given and adds no outer margin, so the screen's own padding
    // (a list's contentPadding, a column's horizontal padding) decides how far it sits from the edge.
    val shape = RoundedCornerShape(cornerDp.dp)
    // Modifier order matters here. clip comes before background so the fill is cut to the rounded
    // shape. padding comes last, so it insets the content inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(FxColors.card)
            .border(1.dp, FxColors.border, shape)
            .padding(padding.dp),
        content = content,
    )
}

/**
 * 子页面顶栏：左侧返回（[onBack] 为空时不显示且不可点）+ 居中标题，可带一行副标题。
 */
@Composable
fun FxTopBar(title: String, onBack: (() -> Unit)? = null, subtitle: String? = null) {
    // heightIn sets only a minimum, so a subtitle line can make the bar taller than
    // subTopBarHeight rather than being cut off.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = FxLayout.subTopBarHeight)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both side slots are 40.dp wide whether or not there is a back button, so the title stays
        // centred on the screen.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .then(if (onBack != null) Modifier.clickable { onBack() } else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is drawn only when onBack is given. The clickable modifier above is skipped
            // in the same case, so an empty slot takes no taps.
            if (onBack != null) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = FxColors.text, modifier = Modifier.size(22.dp))
            }
        }
        // weight(1f) gives the title column all the width left between the two side slots. A long
        // title is cut to one line with an ellipsis.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = FxColors.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // isNullOrBlank also hides a subtitle made only of spaces, so null, "" and "  " all
            // leave just the title.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = FxColors.textFaint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(40.dp))
    }
}

/**
 * 主按钮：整宽圆角，默认电蓝渐变（[FxColors.primaryBrush]），给了 [color] 则用纯色；
 * 不可用时半透明且不响应点击。
 */
@Composable
fun FxPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color? = null,
    onClick: () -> Unit,
) {
    // Using FxLayout.chipCorner gives the primary and ghost buttons the same corner radius.
    val shape = RoundedCornerShape(FxLayout.chipCorner)
    // onClick is the last parameter, so callers may pass it as a trailing lambda.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(if (color != null) SolidColor(color) else FxColors.primaryBrush)
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The text colour does not change when the button is disabled. The 0.45 alpha on the whole
        // box dims text and background together, and clickable(enabled = false) ignores taps.
        Text(text, color = FxColors.onFrost, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * 次按钮：整宽透明底 + 描边，文字为弱化色。
 */
@Composable
fun FxGhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The ghost button is 44.dp high, 2.dp lower than the primary button. It has no enabled flag,
    // so it always takes taps.
    val shape = RoundedCornerShape(FxLayout.chipCorner)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(shape)
            .border(1.dp, FxColors.border, shape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = FxColors.textDim, fontSize = 14.sp)
    }
}

/** 分节标题。 */
@Composable
fun FxSectionTitle(text: String, modifier: Modifier = Modifier) {
    // The 8.dp bottom gap is chained after the caller's modifier. A weight passed in, as
    // BizCardView does, therefore applies to the whole padded text.
    Text(
        text,
        modifier = modifier.padding(bottom = 8.dp),
        color = FxColors.text,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * 小标签：默认为 [color] 的淡底 + 同色字；[filled] 为真时实底，字色按底色深浅取深字或白字。
 */
@Composable
fun FxTag(text: String, color: Color, filled: Boolean = false) {
    // A light fill such as gold gets the dark onGold text; darker fills get white.
    val fg = if (!filled) color else if (color.luminance() > 0.4f) FxColors.onGold else Color.White
    // luminance() runs from 0 for black to 1 for white. A filled tag on white (1.0) gets onGold
    // text, and one on pure blue (about 0.07) gets white text. An unfilled tag uses a 14% alpha
    // fill with full-strength text in the same colour.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(if (filled) color else color.copy(alpha = 0.14f))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = fg,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/**
 * 单选胶囊组：选中项电蓝实底白字，其余为输入框底 + 弱化字；放不下时横向滚动。
 * 调用方有两套参数名：[labels]/[selected]/[onSelect] 与 [options]/[selectedIndex]/[onPick]，
 * 后者默认取前者，所以任一套都可单独使用。
 */
@Composable
fun FxPills(
    labels: List<String> = emptyList(),
    selected: Int = 0,
    onSelect: (Int) -> Unit = {},
    options: List<String> = labels,
    selectedIndex: Int = selected,
    onPick: (Int) -> Unit = onSelect,
) {
    // A trailing lambda binds to the last function parameter, onPick, so "FxPills(list, i) { … }"
    // works as well as either set of named arguments.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each pill's index i is what onPick receives. A pill is highlighted only when i equals
        // selectedIndex, so a selectedIndex outside the list highlights none.
        options.forEachIndexed { i, label ->
            val on = i == selectedIndex
            // clip comes first so the ripple follows the circle. clickable comes before padding,
            // so the whole padded pill takes the tap, not just the glyphs.
            Text(
                label,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (on) FxColors.frost else FxColors.setField)
                    .border(1.dp, if (on) FxColors.frost else FxColors.border, CircleShape)
                    .clickable { onPick(i) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (on) FxColors.onFrost else FxColors.textDim,
                fontSize = 12.sp,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
            )
        }
    }
}

/**
 * 空状态：大号 emoji 图标 + 标题 + 一行说明（[subtitle] 或 [message]，二者同义）。
 */
@Composable
fun FxEmpty(icon: String, title: String, subtitle: String = "", message: String = subtitle) {
    // message defaults to subtitle, so either one fills the line. If both are passed, message is
    // shown and subtitle is ignored.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // icon is plain text, so an emoji string is simply drawn as a 40.sp glyph.
        Text(icon, fontSize = 40.sp)
        Spacer(Modifier.height(10.dp))
        Text(title, color = FxColors.textDim, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // A blank message drops both the line and its 4.dp spacer, leaving only the icon and
        // title.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(message, color = FxColors.textFaint, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
    }
}

/** 开关：开为电蓝轨道，关为浅灰轨道，滑块恒白。 */
@Composable
fun FxSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The switch shows checked exactly as passed and only reports the flipped value. Colours not
    // set here, such as the disabled ones, come from SwitchDefaults.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = FxColors.frost,
            checkedBorderColor = FxColors.frost,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = FxColors.textGhost,
            uncheckedBorderColor = FxColors.textGhost,
        ),
    )
}

/**
 * 数值框：显示「值 + 单位」和下拉箭头，点按由调用方打开选择弹窗。
 */
@Composable
fun FxValueField(value: String, unit: String, onClick: () -> Unit) {
    // The row wraps its content instead of filling the width. Inside an FxSetCell it therefore
    // sits at the right end, after the cell's weighted spacer.
    Row(
        modifier = Modifier
            .clip(BlockShape)
            .background(FxColors.setField)
            .border(1.dp, FxColors.border, BlockShape)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // value and unit are joined with no space, so any gap must be part of unit. For example,
        // value "5" and unit "秒" show as 5秒.
        Text("$value$unit", color = FxColors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // contentDescription is null, so accessibility services skip the arrow and read only the
        // text.
        Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = FxColors.textFaint, modifier = Modifier.size(18.dp))
    }
}

/**
 * 单选弹窗：标题、可选说明、选项列表（当前项电蓝加 ✓）；点选后回调并关闭。
 * 调用方有两套参数名：[hint]/[onSelect] 与 [help]/[onPick]，后者默认取前者。
 */
@Composable
fun FxOptionDialog(
    title: String,
    options: List<String>,
    selectedIndex: Int,
    hint: String = "",
    onSelect: (Int) -> Unit = {},
    help: String = hint,
    onPick: (Int) -> Unit = onSelect,
    onDismiss: () -> Unit,
) {
    // A back press or a tap outside the dialog calls onDismiss. The dialog stays up until the
    // caller stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(FxLayout.cardCornerLg))
                .background(FxColors.sheetBg)
                .padding(vertical = 16.dp),
        ) {
            Text(title, modifier = Modifier.padding(horizontal = 18.dp), color = FxColors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // help defaults to hint. When it is blank, both the line and its spacer are left out.
            if (help.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(help, modifier = Modifier.padding(horizontal = 18.dp), color = FxColors.textFaint, fontSize = 12.sp, lineHeight = 17.sp)
            }
            Spacer(Modifier.height(8.dp))
            // Each row's index i goes to onPick. The current row is the one whose index equals
            // selectedIndex.
            options.forEachIndexed { i, label ->
                val on = i == selectedIndex
                // The pick is reported before the dismiss, so the caller's state holds the new
                // value by the time the dialog leaves composition.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPick(i); onDismiss() }
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        label,
                        modifier = Modifier.weight(1f),
                        color = if (on) FxColors.frost else FxColors.text,
                        fontSize = 14.sp,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    )
                    // The tick follows the weighted label, so on the selected row it sits at the
                    // right edge.
                    if (on) Text("✓", color = FxColors.frost, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // 取消 calls only onDismiss, so the caller's value stays as it was.
            Text(
                "取消",
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(end = 10.dp, top = 4.dp)
                    .clip(BlockShape)
                    .clickable { onDismiss() }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = FxColors.textDim,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * 设置网格：每行两格；[FxSetItem.wide] 的项独占一行，[FxSetItem.newRow] 的项另起一行。
 */
@Composable
fun FxSetGrid(items: List<FxSetItem>) {
    // Rows are built first: a wide item closes the open row and stands alone; a newRow item closes
    // the open row and starts the next one; any other item joins the open row until it holds two.
    val rows = mutableListOf<MutableList<FxSetItem>>()
    // open is the row that can still take a half-width item. Null means the next item must start a
    // new row.
    var open: MutableList<FxSetItem>? = null
    for (item in items) {
        if (item.wide) { rows.add(mutableListOf(item)); open = null; continue }
        // Worked example: items A, B, C(newRow), D(wide), E give the rows [A,B], [C], [D], [E]. C
        // and E then sit alone at half width.
        val row = open?.takeIf { !item.newRow && it.size < 2 } ?: mutableListOf<FxSetItem>().also { rows.add(it) }
        row.add(item)
        open = row
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        rows.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every cell gets weight 1f. Two cells split the width evenly, and a wide item
                // alone takes the full width.
                row.forEach { FxSetCell(it.title, Modifier.weight(1f), it.content) }
                // A lone half-width item keeps its half; the spacer takes the empty cell.
                if (row.size == 1 && !row[0].wide) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * 设置单元格：左侧标题，右侧为调用方的控件（开关 / 数值框 / 胶囊组）。
 */
@Composable
fun FxSetCell(title: String, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // min 44.dp gives every cell a common floor height; a taller control makes the cell grow.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(BlockShape)
            .background(FxColors.setBg)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title and the control are measured before the weighted spacer, so the spacer only
        // takes the width they leave.
        Text(title, modifier = Modifier.padding(end = 8.dp), color = FxColors.text, fontSize = 13.sp, maxLines = 1)
        // The weighted spacer pushes the control to the right edge of the cell.
        Spacer(Modifier.weight(1f))
        // content runs in this RowScope, so a control may use Row modifiers such as weight or
        // align.
        content()
    }
}

/**
 * 分段选择器：等分的几段，选中段电蓝实底白字。
 */
@Composable
fun FxSegmented(tabs: List<String>, selected: Int, onTabSelected: (Int) -> Unit) {
    // The 3.dp inner padding leaves a strip of cardHi around the selected segment, so its 8.dp
    // corners sit inside the outer 10.dp ones.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(BlockShape)
            .background(FxColors.cardHi)
            .padding(3.dp),
    ) {
        tabs.forEachIndexed { i, label ->
            val on = i == selected
            // Every segment has weight 1f, so n tabs split the width into n equal parts whatever
            // the label lengths.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) FxColors.frost else Color.Transparent)
                    .clickable { onTabSelected(i) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (on) FxColors.onFrost else FxColors.textDim,
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * 圆形图标：[color] 的淡色圆底 + 居中 emoji，[size] 以 dp 计。
 */
@Composable
fun FxCircleIcon(icon: String, color: Color, size: Int = 32) {
    // The fill at 0.18 alpha and the border at 0.35 alpha use the same colour, so the ring shows
    // slightly stronger than the disc.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.18f))
            .border(1.dp, color.copy(alpha = 0.35f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The emoji is half the circle's size, so a 32.dp circle gets a 16.sp glyph.
        Text(icon, fontSize = (size / 2).sp)
    }
}

/**
 * 滚动数字：[target] 变化时，每一位数字单独上下滚动到新值（变大向上滚，变小向下滚）。
 */
@Composable
fun TickerText(
    target: Long,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    color: Color = FxColors.text,
    fontWeight: FontWeight? = null,
) {
    // For a negative target, toString() keeps the '-' as one more character that can roll.
    val text = target.toString()
    Row(modifier) {
        // Each character gets its own AnimatedContent. Only digits that differ between the old and
        // new values animate, and an unchanged digit stays still.
        text.forEachIndexed { i, ch ->
            // Each digit is keyed by its place counted from the right, so when the number gains a
            // digit the ones, tens and hundreds keep their own animations.
            key(text.length - i) {
                // Char comparison follows numeric order for digits, and the direction is decided
                // per digit. Going from 19 to 20, the tens digit rolls up (1→2: new digit in from
                // below, old out upward), while the ones digit rolls down (9→0).
                AnimatedContent(
                    targetState = ch,
                    transitionSpec = {
                        val up = targetState > initialState
                        (slideInVertically { if (up) it else -it } + fadeIn()) togetherWith
                            (slideOutVertically { if (up) -it else it } + fadeOut())
                    },
                    label = "ticker",
                ) { c ->
                    Text(c.toString(), color = color, fontSize = fontSize, fontWeight = fontWeight, maxLines = 1)
                }
            }
        }
    }
}
