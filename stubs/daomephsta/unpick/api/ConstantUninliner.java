// A stand-in for the unpick library.
package daomephsta.unpick.api;

import daomephsta.unpick.api.classresolvers.IClassResolver;

import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.SourceInterpreter;

public record ConstantUninliner(Map<String, Map<Object, FieldInsnNode>> grouper)
{
	public static ConstantUninliner builder()
	{
		return new ConstantUninliner(Map.of());
	}

	// Sources need no class lookups.
	public ConstantUninliner classResolver(IClassResolver classResolver)
	{
		// This stub drops the resolver, whereas unpick's builder keeps it.
		return this;
	}

	public ConstantUninliner grouper(Map<String, Map<Object, FieldInsnNode>> grouper)
	{
		return new ConstantUninliner(grouper);
	}

	public ConstantUninliner build()
	{
		return this;
	}

	public void transform(ClassNode node)
	{
		for (MethodNode method : node.methods)
		{
			try
			{
				var frames = new Analyzer<>(new SourceInterpreter()).analyze(node.name, method);
				for (int i = 0; i < frames.length; i++)
				{
					if (frames[i] == null || !(method.instructions.get(i) instanceof MethodInsnNode call))
						continue;
					int arguments = Type.getArgumentCount(call.desc);
					for (int param = 0; param < arguments; param++)
					{
						for (AbstractInsnNode source : frames[i].getStack(frames[i].getStackSize() - arguments + param).insns)
						{
							int opcode = source.getOpcode();
							FieldInsnNode constant = grouper.getOrDefault(call.owner + '.' + call.name + call.desc + '#' + param, Map.of()).get(source instanceof LdcInsnNode ldc ? ldc.cst
								: source instanceof IntInsnNode push ? push.operand
								: opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5 ? opcode - Opcodes.ICONST_0 : source);
							if (constant != null)
								method.instructions.set(source, constant.clone(null));
						}
					}
				}
			}
			catch (AnalyzerException e)
			{
				throw new IllegalArgumentException(e);
			}
		}
	}
}
