# Writes, for each target that has JavaInfo, <target name>.compilation_info.json in the output
# group "jsons": what mod-java needs to parse the target's sources with its classpath. Paths are
# relative to the execution root.

def _info_aspect_impl(target, ctx):
    if JavaInfo not in target:
        return []
    srcs = getattr(ctx.rule.files, "srcs", [])
    sources = [f for f in srcs if f.extension in ["java", "kt"]]
    info = ctx.actions.declare_file(target.label.name + ".compilation_info.json")
    ctx.actions.write(info, struct(
        target = target.label.name,
        rule_kind = ctx.rule.kind,
        source_paths = [f.path for f in sources if f.is_source],
        generated_source_paths = [f.path for f in sources if not f.is_source],
        classpath = [jar.path for jar in target[JavaInfo].transitive_compile_time_jars.to_list()],
        javac_options = getattr(ctx.rule.attr, "javacopts", []),
    ).to_json())
    return [OutputGroupInfo(jsons = depset([info]))]

info_aspect = aspect(implementation = _info_aspect_impl)
