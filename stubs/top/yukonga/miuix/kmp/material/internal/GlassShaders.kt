// Stand-in for the miuix UI library's glass shader programs (top.yukonga.miuix.kmp.material.internal).
// A renderer is not rebuilt: each program is a plain AGSL shader that declares every uniform its
// callers set, at the size they set it. The mask covers the rounded silhouette, rim and edge
// brighten near the outline, the shadow is the silhouette offset and softened.
package top.yukonga.miuix.kmp.material.internal

import top.yukonga.miuix.kmp.material.EdgePeak

class ShaderProgram(val key: String, val source: String)

/** Signed distance to the rounded silhouette (negative inside) and its soft coverage. */
private const val SILHOUETTE = """
uniform float2 in_size;
uniform float4 in_radii;
uniform float in_smoothing;

float silhouette(float2 p) {
    float2 halfSize = in_size * 0.5;
    float2 q = p - halfSize;
    float r = q.y < 0.0 ? (q.x < 0.0 ? in_radii.x : in_radii.y) : (q.x < 0.0 ? in_radii.w : in_radii.z);
    float2 d = abs(q) - halfSize + r;
    return min(max(d.x, d.y), 0.0) + length(max(d, 0.0)) - r;
}

float coverage(float d) {
    return 1.0 - smoothstep(-0.5 - in_smoothing * 2.0, 0.5, d);
}
"""

private const val RIM = """
uniform float4 in_rimEdge;
uniform float4 in_lightDir;
uniform float4 in_lightAmt;
uniform float4 in_surface;

float4 rim(float2 p) {
    float d = silhouette(p);
    float depth = pow(clamp(1.0 + d / in_rimEdge.x, 0.0, 1.0), in_rimEdge.y) * coverage(d);
    float2 n = normalize(p - in_size * 0.5 + float2(0.0001));
    float3 l = normalize(in_lightDir.xyz + float3(0.0001));
    float angle = acos(clamp(dot(n, normalize(l.xy + float2(0.0001))), -1.0, 1.0));
    float lit = angle <= in_lightDir.w ? in_lightAmt.x : in_lightAmt.y;
    float a = clamp(depth * lit * in_rimEdge.z, 0.0, 1.0);
    return float4(mix(float3(1.0), in_surface.rgb, 0.25) * a, a);
}
"""

private fun edgeStroke(peak: EdgePeak): String {
    val (axes, w1, w2) = when (peak) {
        EdgePeak.Axial -> Triple("uniform float2 axis1;\nuniform float2 axis2;", "max(dot(n, axis1), 0.0)", "max(dot(n, axis2), 0.0)")
        EdgePeak.Vertical -> Triple("", "max(-n.y, 0.0)", "max(n.y, 0.0)")
        EdgePeak.Dual -> Triple("", "abs(dot(n, in_light1.xy))", "abs(dot(n, in_light2.xy))")
    }
    return """
uniform float2 in_halfViewFloor;
uniform float2 in_strokeBand;
uniform float4 in_strokeColor;
uniform float in_strokeAlpha;
uniform float4 in_light1;
uniform float4 in_light1Color;
uniform float4 in_light2;
uniform float4 in_light2Color;
$axes

float4 stroke(float2 p) {
    float d = silhouette(p);
    float band = (1.0 - smoothstep(in_strokeBand.x - in_strokeBand.y, in_strokeBand.x, -d)) * coverage(d);
    float2 n = normalize((p - in_halfViewFloor) / max(in_halfViewFloor, float2(1.0)) + float2(0.0001));
    float w1 = $w1 * (1.0 + in_light1.z);
    float w2 = $w2 * (1.0 + in_light2.z);
    float3 light = in_light1Color.rgb * in_light1.w * w1 + in_light2Color.rgb * in_light2.w * w2;
    float a = clamp(band * in_strokeColor.a * in_strokeAlpha, 0.0, 1.0);
    return float4((in_strokeColor.rgb + light) * a, a);
}
"""
}

val GLASS_MASK_SHADER = SILHOUETTE + """
half4 main(float2 p) {
    return half4(coverage(silhouette(p)));
}
"""

val GLASS_RIM_SHADER = SILHOUETTE + RIM + """
half4 main(float2 p) {
    return half4(rim(p));
}
"""

val GLASS_SHADOW_SHADER = SILHOUETTE + """
uniform float2 in_shadowOffset;
uniform float2 in_shadowShape;
uniform float4 in_shadowColor;

half4 main(float2 p) {
    float r = in_shadowShape.x;
    float d = silhouette(p - in_shadowOffset);
    float a = (1.0 - smoothstep(-r * in_shadowShape.y, r, d)) * in_shadowColor.a;
    return half4(half3(in_shadowColor.rgb * a), half(a));
}
"""

fun glassEdgeShader(peak: EdgePeak) = ShaderProgram(
    "MiuixGlassEdge${peak.name}",
    SILHOUETTE + RIM + edgeStroke(peak) + """
half4 main(float2 p) {
    return half4(clamp(stroke(p) + rim(p), 0.0, 1.0));
}
""",
)

fun edgeStrokeShader(peak: EdgePeak) = ShaderProgram(
    "MiuixEdgeStroke${peak.name}",
    SILHOUETTE + edgeStroke(peak) + """
half4 main(float2 p) {
    return half4(stroke(p));
}
""",
)
