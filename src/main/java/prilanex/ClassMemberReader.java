/*
 * Parses a compiled class with ASM, skipping method bodies and frames, and flattens its fields and
 * then its methods into one list of ClassMember records. Each record keeps the name, descriptor
 * and static flag. Methods also carry their recorded parameter names.
 */
package prilanex;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public final class ClassMemberReader
{
	private ClassMemberReader()
	{
	}

	public static List<ClassMember> read(byte[] classBytes)
	{
		ClassNode node = new ClassNode();
		// SKIP_CODE leaves method bodies unread, but names, descriptors, access flags and the
		// parameters list are still filled in.
		new ClassReader(classBytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);

		ArrayList<ClassMember> members = new ArrayList<>(node.fields.size() + node.methods.size());
		for (FieldNode field : node.fields)
			members.add(new ClassMember(
				MemberKind.FIELD,
				field.name,
				field.desc,
				(field.access & Opcodes.ACC_STATIC) != 0,
				List.of()
			));
		for (MethodNode method : node.methods)
		{
			// parameters is null when the class has no MethodParameters attribute, so such methods
			// get an empty list instead of null.
			List<String> parameterNames = method.parameters == null
				? List.of()
				: method.parameters.stream().map(parameter -> parameter.name).toList();
			members.add(new ClassMember(
				MemberKind.METHOD,
				method.name,
				method.desc,
				(method.access & Opcodes.ACC_STATIC) != 0,
				parameterNames
			));
		}
		return members;
	}

	public enum MemberKind
	{
		FIELD,
		METHOD
	}

	public record ClassMember(
		MemberKind kind,
		String name,
		String descriptor,
		boolean isStatic,
		List<String> parameterNames)
	{
	}
}
